/*
 * Rebuilds a task from JSON by the class name stored under "type". It also exposes the fiber flow
 * and the stream context to a map under "$flow" and "$stream".
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public class DataTaskUtil {

    /**
     * A missing or unknown type throws IllegalArgumentException carrying that type, which is null
     * when absent.
     */
    public static DataTask fromJson(DataStream stream, Map<String, Object> json) {
        String type = (String) json.get("type");
        
        if (StreamTask.class.getName().equals(type)) {
            return new StreamTask(stream, json);
        }
        if (FiberTask.class.getName().equals(type)) {
            return new FiberTask(stream, json);
        }
        if (BatchTask.class.getName().equals(type)) {
            return new BatchTask(stream, json);
        }
        
        throw new IllegalArgumentException(type);
    }

    /**
     * Finds the stream through the FiberTask stored as "$this" on the execution's runtime, so it
     * only works while that fiber is running in doJob.
     */
    public static void appendStreamContext(Execution e, Map<String, Object> ctx) {
        DataStream stream = FiberTask.getCurrentTask(e).getStream();
        appendStreamContext(stream, ctx);
    }

    public static void appendStreamContext(DataStream stream, Map<String, Object> ctx) {
        ctx.put("$flow", stream.getFiberFlow());
        ctx.put("$stream", stream.getContext());
    }

}
