/*
 * A data-reader resource whose read step runs an ExtensibleScript; the nested ScriptReadParser
 * resource type builds it from a details map. The scripts are compiled once, in the constructor,
 * against a context that binds $src, params and src to ConstReference objects and adds the
 * function dependencies from details. Each doRead builds a fresh runtime context that binds the
 * real connection, params and data under the same names, plus service helpers, and evaluates both
 * scripts. After evaluation, if the data is marked ignored, the current fiber of the execution is
 * stopped.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class ScriptReader extends AbstractDataReader {
    private ExtensibleScript script;

    public static class ScriptReadParser extends ResourceType {
        public ScriptReadParser(String number, String formId) {
            super(number, formId);
        }

        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ScriptReader(id, number, name, this, details);
        }

        public boolean isExtensible() {
            return true;
        }
    }

    private ScriptReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        Map<String, Object> ctx = createCompileContext(details);
        this.script = new ExtensibleScript(details, ctx);
    }

    public ExtensibleScript getScript() {
        return this.script;
    }

    public void doRead(Execution execution, ConnectionWrapper $src, Map<String, Object> params, Map<String, Object> data) {
        Map<String, Object> ctx = createRuntimeContext($src, params, data);
        getScript().eval(ctx);
        // The scripts can mark the data map as ignored; only in that case is the current fiber
        // stopped.
        if (MarkedReader.isIgnored(data)) {
            FiberTask.stopCurrentFiber(execution);
        }
    }

    /**
     * The keys $src, params and src must match those declared in createCompileContext; data is
     * exposed as src. The service, flattening and API helpers exist only at runtime, and a new
     * ServiceInvoker is made per call.
     */
    private Map<String, Object> createRuntimeContext(ConnectionWrapper $src, Map<String, Object> params, Map<String, Object> data) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("params", params);
        ctx.put("src", data);
        ctx.put("$src", $src);
        ctx.put("$service", new ServiceInvoker($src, null));
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());
        return ctx;
    }

    /**
     * Binds each runtime name to a ConstReference of the same name, and FunctionUtil.appendDepends
     * adds entries from details before compilation.
     */
    private Map<String, Object> createCompileContext(Map<String, Object> details) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("$src", new ConstReference("$src"));
        ctx.put("params", new ConstReference("params"));
        ctx.put("src", new ConstReference("src"));
        FunctionUtil.appendDepends(ctx, details);
        return ctx;
    }
}
