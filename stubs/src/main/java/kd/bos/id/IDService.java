// Stand-in for the host platform's id service.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique positive longs: the start time in milliseconds shifted left 20 bits, counted up. */
public class IDService {
    private static final IDService INSTANCE = new IDService();
    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() << 20);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return next.incrementAndGet();
    }
}
