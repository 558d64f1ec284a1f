/*
 * Defines a data query resource whose rows come from evaluating a script. The constructor compiles
 * the script once, against a context where $src and params are unbound references and further
 * entries come from FunctionUtil.appendDepends. Each invoke call evaluates that script against a
 * fresh context holding the source connection, parameters, buffer size and helper functions. The
 * result is turned into an ObjectReader and wrapped with the output's data type. The nested parser
 * builds instances, passing itself as the resource type.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;

/**
 * Runs a compiled script whose result supplies the query rows.
 */
public class ScriptQuery extends AbstractDataQuery {
    /**
     * Assigned only in the constructor, so every invoke call reuses the same compiled script.
     */
    private Script script;

    /**
     * parse hands its own id, number, name and details straight to the private constructor.
     */
    public static class ScriptQueryParser extends ResourceType {
        public ScriptQueryParser(String number, String formId) {
            super(number, formId);
        }

        public Resource parse(long id, String number, String name, Map<String, Object> details) {
            return new ScriptQuery(id, number, name, this, details);
        }
    }

    private ScriptQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // The context must exist before compiling so that the script resolves $src and params as
        // references.
        Map<String, Object> ctx = createContext(details);
        this.script = Script.compile(D.s(details.get("script_tag")), ctx);
    }

    /**
     * $src and params are compiled as references and bound at call time; invoke() must put values
     * under the same names.
     */
    private Map<String, Object> createContext(Map<String, Object> details) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("$src", Reference.create("$src"));
        ctx.put("params", Reference.create("params"));
        FunctionUtil.appendDepends(ctx, details);
        return ctx;
    }

    public Script getScript() {
        return this.script;
    }

    /**
     * A new context is built on every call, so no state carries over between invocations.
     */
    public ObjectReader<Map<String, Object>> invoke(DataStream stream, ConnectionWrapper src, Map<String, Object> params, int bufferSize) {
        Map<String, Object> ctx = new HashMap<>();
        // Stream entries go in first, so any later put under the same name replaces them.
        DataTaskUtil.appendStreamContext(stream, ctx);
        ctx.put("$src", src);
        ctx.put("$service", new ServiceInvoker(src, null));
        ctx.put("params", params);
        ctx.put("$bufferSize", bufferSize);
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());
        Object result = this.script.eval(ctx);
        // Whatever the script evaluates to is normalized here; a null or unsupported result throws
        // before any wrapping.
        ObjectReader<? extends Map<String, Object>> reader = toReader(result);
        // The total count comes from the inner reader, and "<script>" is passed to the wrapper as
        // a label.
        return new ObjectReaderWrapper(reader.getTotalCount(), reader, getOutput().getDataType(), "<script>");
    }

    /**
     * A Collection is wrapped as a reader and an ObjectReader is used as is. null and any other
     * type throw.
     */
    private ObjectReader<? extends Map<String, Object>> toReader(Object result) {
        if (result instanceof Collection) {
            // A List of two maps, for example, becomes a reader over those two rows.
            return (ObjectReader<? extends Map<String, Object>>) new ListAsReader((Collection<?>) result);
        }
        if (result instanceof ObjectReader) {
            return (ObjectReader<? extends Map<String, Object>>) result;
        }
        // The instanceof tests are false for null, so null always reaches this check.
        if (result == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("脚本查询的返回结果是空值（null）。", "ScriptQuery_0", "isc-iscx-platform-core", new Object[0]));
        }
        // The runtime class name fills the %s, e.g. java.lang.String when the script returns text.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("脚本查询的返回结果应该是List 或 Streaming, 当前返回类型为:%s", "ScriptQuery_2", "isc-iscx-platform-core", new Object[0]),
                result.getClass().getName()));
    }
}
