/*
 * Turns a data flow trigger into DataStreamJob instances and either hands them to JobEngine
 * (start) or runs one in the calling thread (execute). Every job is backed by a data stream record
 * saved through DataFlowEngine.createDataStream. Each job therefore passes that licence check and
 * adds one stream record before the job object exists. Triggers can be named by id or by number;
 * getIdByNumber resolves numbers to ids.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

public class DataFlowHelper {
    public static void start(long dataFlowTriggerId) {

        DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);

        JobEngine.submit(job);
    }

    public static void start(String dataFlowTriggerNumber) {
        long task_id = getIdByNumber(dataFlowTriggerNumber);
        start(task_id);
    }

    public static long getIdByNumber(String dataFlowTriggerNumber) {
        // Loads only the id field of the trigger whose number matches; if no trigger matches, it
        // raises IscBizException with the number in the message.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("iscx_data_flow_trigger", "id", new QFilter[]{new QFilter("number", "=", dataFlowTriggerNumber)});
        if (task == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码是%s的数据流启动方案不存在",
                    "DataFlowHelper_2", "isc-iscx-platform-core", new Object[0]), dataFlowTriggerNumber));
        }
        return task.getLong("id");
    }

    public static void execute(long dataFlowTriggerId) {
        DataStreamJob job = buildStreamJobByTriggerId(dataFlowTriggerId);
        // run is called directly, so the job executes on the caller's thread instead of going
        // through JobEngine.
        job.run();
    }

    public static void execute(String dataFlowTriggerNumber) {
        long task_id = getIdByNumber(dataFlowTriggerNumber);
        execute(task_id);
    }

    private static DataStreamJob buildStreamJobByTriggerId(long dataFlowTriggerId) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());

        return buildJobByFlow(flow);
    }

    public static DataStreamJob buildJobByFlow(DataFlowDefine flow) {
        // The parameter values come from the flow's own evaluation, so this path creates one
        // stream with a single map of params.
        Map<String, Object> params = flow.evalParamValues();
        DynamicObject info = DataFlowEngine.createDataStream(flow, params);
        String title = info.getString("number") + " | " + flow.getName();
        long mutex = flow.getJobMutex();
        // The last argument is true only when the event model is not data pulling.
        return new DataStreamJob(info.getLong("id"), title, mutex, !flow.getEventModel().isDataPulling());
    }

    public static long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
        DataFlowTrigger task = DataFlowTrigger.get(dataFlowTriggerId);
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());

        int dataSize = list.size();
        // A one-element list gives one job and one id. Any other size, including an empty list,
        // goes through batching, and an empty list creates no streams there.
        if (dataSize == 1) {
            DataStreamJob job = newDataStreamJob(flow, list);

            long jobId = JobEngine.submit(job);

            return new long[]{jobId};
        }

        List<DataStreamJob> jobList = makeDataStreamJobs(list, flow, dataSize);

        return JobEngine.submit(jobList.toArray(new DataStreamJob[0]));

    }

    private static List<DataStreamJob> makeDataStreamJobs(List<Map<String, Object>> list, DataFlowDefine flow, int dataSize) {
        // 按工作区大小的一半将list分批，每批创建一个数据流任务
        int workAreaSize = Math.max(1, flow.getWorkAreaSize() / 2);
        List<DataStreamJob> jobList = new ArrayList<>(dataSize);
        int batchSize = Math.min(dataSize, workAreaSize);
        for (int i = 0; i < dataSize; i += batchSize) {
            int to = Math.min(dataSize, i + batchSize);
            List<Map<String, Object>> subList = list.subList(i, to);

            DataStreamJob streamJob = newDataStreamJob(flow, subList);

            jobList.add(streamJob);
        }
        return jobList;
    }

    private static DataStreamJob newDataStreamJob(DataFlowDefine flow, List<Map<String, Object>> subList) {
        DynamicObject info = DataFlowEngine.createDataStream(flow, subList);
        String title = info.getString("number") + " | " + flow.getName();
        long mutex = flow.getJobMutex();
        return new DataStreamJob(info.getLong("id"), title, mutex, !flow.getEventModel().isDataPulling());
    }
}
