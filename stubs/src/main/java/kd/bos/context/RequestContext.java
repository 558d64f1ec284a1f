// Stand-in for the host platform's request context (tenant and user).
package kd.bos.context;

/** The current thread's context if one was set, else the default (tenant "default", user 1). */
public class RequestContext {
    private static final RequestContext DEFAULT = new RequestContext("default", 1L);
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();
    private final String tenantId;
    private final long userId;

    public RequestContext(String tenantId, long userId) {
        this.tenantId = tenantId;
        this.userId = userId;
    }

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c == null ? DEFAULT : c;
    }

    /** Sets the current thread's context; null goes back to the default. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getCurrUserId() {
        return userId;
    }
}
