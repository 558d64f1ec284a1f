/*
 * Static helpers for the job classes: reading a handler's input and output maps from a flow
 * execution, and saving error rows for a data stream. getInputData refuses a missing or empty
 * input map, while getOutputData creates an empty output map on first use so callers can write
 * into it.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

class Util {

    static Map<String, Object> getOutputData(Execution e, DataHandler res) {
        String var = res.getOutput().getVariableName();
        @SuppressWarnings("unchecked")
        Map<String, Object> tar = (Map<String, Object>) e.get(var);
        if (tar == null) {
            // The map is read back from the execution after being set, so callers get the instance
            // the execution holds.
            e.set(var, new HashMap<String, Object>());
            tar = (Map<String, Object>) e.get(var);
        }
        return tar;
    }
    
    static Map<String, Object> getInputData(Execution e, DataHandler res) {
    	AbstractDataModel input = res.getInput();
        @SuppressWarnings("unchecked")
        Map<String, Object> src = (Map<String, Object>) e.get(input.getVariableName());
        ProcessElement node = e.getDefine();
        // Null means the input variable was never assigned and an empty map means it has no
        // fields. Both raise DataFlowException with the current node's id and title.
        if (src == null) {
            throw new DataFlowException(node.getId(), node.getTitle(), 
            		String.format(ResManager.loadKDString("“%s”未赋值。", "Util_8", "isc-iscx-platform-core"), 
            				input.getName()));
        }
        if (src.isEmpty()) {
            throw new DataFlowException(node.getId(), node.getTitle(),
            		String.format(ResManager.loadKDString("“%s”各字段都没有赋值。", "Util_9", "isc-iscx-platform-core"), 
            				input.getName()));
        }
        return src;
    }
    
    static void saveErrorLog(DataStream stream, Throwable error) {
		saveErrorLog(stream, error, null);
	}
    
    /**
     * Saves one log row per call. Node fields are filled only for a DataFlowException and task
     * fields only when a task is given; text fields are cut to fixed limits, such as 120
     * characters for the error message.
     */
    static void saveErrorLog(DataStream stream, Throwable error, DataTask task) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream_log");
        log.set("time", new Timestamp(System.currentTimeMillis()));
        log.set("host", StringUtil.trim(NetUtil.getServerId(), 50));
        log.set("data_stream", stream.getId());
        if (error instanceof DataFlowException) {
            DataFlowException e = (DataFlowException)error;
            log.set("node", e.getNodeId());
            log.set("node_title", e.getNodeTitle());
            log.set("data", StringUtil.trim(e.getDataDigest(), 80));
            // The data JSON keeps up to 800000 characters, while the digest keeps 80.
            log.set("data_tag", StringUtil.trim(e.getDataJson(), 800000));
        }
        log.set("error", StringUtil.trim(StringUtil.getCascadeMessage(error), 120));
        // error_tag stores the StringUtil string form of the error without trimming.
        log.set("error_tag", StringUtil.toString(error));
        if (task != null) {
			log.set("task_type", task.getClass().getSimpleName());
			log.set("task_context", StringUtil.trim(task.getContextDigest(), 80));
			log.set("task_context_tag", Json.toString(task.toJson()));
		}
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
