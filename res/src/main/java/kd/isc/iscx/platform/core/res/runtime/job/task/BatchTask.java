/*
 * Collects the fiber tasks that reach one batch node and runs that node's batch application once
 * over all of them. Each result is written back into its fiber. The fibers map links fiber task
 * ids to execution ids. appendFiberTask adds to it only while the task is Blocked. doJob then
 * reads each fiber's input variable from its root execution, calls the application, copies the
 * outputs back, hands the batch on through resumeBatch and marks the task Success. innerToJson
 * saves only the batch size, node id and fibers map. The application and data models are always
 * rebuilt from the node's application.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * 批量任务
 * 
 */
public final class BatchTask extends DataTask {
    
    private int batchSize;
    private String nodeId;
    private String nodeTitle;
    /**
     * Maps fiber task id to execution id. It is a HashMap, so the batch, the digest and the saved
     * JSON follow hash order, not the order the fibers arrived in.
     */
    private Map<Long, String> fibers = new HashMap<Long, String>();
    
    /**
     * The application and both data models come from the node and are never written to JSON, so
     * both constructors must look them up again from nodeId.
     */
    private AbstractBatchApplication app;
    private AbstractDataModel input;
    private AbstractDataModel output;
    
    public BatchTask(DataStream stream, int batchSize, String nodeId) {
        super(stream);
        
        // Clamps the requested size to the range from 1 to the data flow's maximum. For example,
        // 500 with a maximum of 200 gives 200, and 0 or a negative value gives 1.
        this.batchSize = Math.max(1, Math.min(batchSize, stream.getDataFlow().getMaxBatchSize()));
        this.nodeId = nodeId;
        this.nodeTitle = stream.getFiberFlow().getNode(nodeId).getTitle();
        
        Node node = stream.getFiberFlow().getNode(nodeId);
        this.app = (AbstractBatchApplication) node.getApplication();
        this.input = app.getDataHandler().getInput();
        this.output = app.getDataHandler().getOutput();
        
        // A new batch starts Blocked so that appendFiberTask can accept fibers.
        setState(State.Blocked);
    }
    
    /**
     * Expects "batch_size", "node_id" and a "fibers" map in the JSON. Each fibers key is converted
     * through D.l before it is used as a fiber task id.
     */
    BatchTask(DataStream stream, Map<String, Object> json) {
        super(stream, json);
        
        this.batchSize = D.i(json.get("batch_size"));
        this.nodeId = D.s(json.get("node_id"));
        this.nodeTitle = stream.getFiberFlow().getNode(nodeId).getTitle();
        
        Map<?, ?> map = (Map<?, ?>) json.get("fibers");
        this.fibers = new HashMap<Long, String>(map.size());
        for (Map.Entry<?, ?> e : map.entrySet()) {
            this.fibers.put(D.l(e.getKey()), D.s(e.getValue()));
        }
        
        this.app = (AbstractBatchApplication) stream.getFiberFlow().getNode(nodeId).getApplication();
        this.input = app.getDataHandler().getInput();
        this.output = app.getDataHandler().getOutput();
        
        this.compareAndSetState(State.Ready, State.Blocked);
    }
    
    @Override
    protected void innerToJson(Map<String, Object> json) {
        json.put("batch_size", batchSize);
        json.put("node_id", nodeId);
        json.put("fibers", fibers);
    }

    @Override
    public boolean isResumeable() {
        return true;
    }
    
    /**
     * Synchronized so concurrent fibers add to the map one at a time. A fiber id that is already
     * present, or any state other than Blocked, raises IscBizException with the id or the state.
     */
    public synchronized void appendFiberTask(FiberTask t, String executionId) {
        State state = this.getState();
        if (State.Blocked == state) {
            if (fibers.putIfAbsent(t.getId(), executionId) != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("重复添加子任务（%s）", "BatchTask_5", "isc-iscx-platform-core",
                    new Object[0]), t.getId()));
            }
            return;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("当前任务状态（%s）禁止添加子任务。", "BatchTask_6", "isc-iscx-platform-core",
            new Object[0]), state));
    }
    
    /**
     * Joins the input digest of every fiber with a full-width semicolon, for example "a；b" for two
     * fibers. An empty batch gives an empty string.
     */
    @Override
    public String innerGetContextDigest() {
        String varName = this.input.getVariableName();
        StringBuilder sb = new StringBuilder(1024);
        
        for (Long id : this.fibers.keySet()) {
            FiberTask f = this.getStream().getFiberTask(id);
            if (sb.length() > 0) {
                sb.append('；');
            }
            
            String s = this.input.digest((Map<String, Object>) f.getFlowRuntime().get(varName));
            sb.append(s);
        }
        
        return sb.toString();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getFiberCount() {
        return fibers.size();
    }
    
    public String getNodeId() {
        return nodeId;
    }

    /**
     * The order matters. prepareBatch checks every input before the application runs, so one
     * missing input aborts the whole batch. Outputs are set before resumeBatch so that resumed
     * fibers see them.
     */
    @Override
    protected void doJob() {
        String inputVar = this.input.getVariableName();
        String outputVar = this.output.getVariableName();
        
        List<AbstractBatchApplication.Data> batch = prepareBatch(inputVar, outputVar);
        
        doBatch(batch);
        
        setOutputData(batch, inputVar, outputVar);
        
        resumeBatch(batch);
        
        setState(State.Success);
    }

    /**
     * Elapsed time is recorded in finally, so failed batches are also counted against the node.
     */
    private void doBatch(List<AbstractBatchApplication.Data> batch) {
        long startTime = System.currentTimeMillis();
        
        try {
            this.app.doBatch(this.getStream(), batch);
        } catch (Throwable e) {
            throw wrapError(e, batch);
        } finally {
            this.getStream().addElapsedTime(nodeId, startTime);
        }
    }
    
    /**
     * An existing DataFlowException is returned as is. Any other error is wrapped with the node
     * id, title, input model and the inputs in batch order.
     */
    private DataFlowException wrapError(Throwable e, List<AbstractBatchApplication.Data> batch) {
        if (e instanceof DataFlowException) {
            return (DataFlowException) e;
        }
        
        List<Map<String, Object>> data = getInputData(batch);
        
        return new DataFlowException(nodeId, nodeTitle, input, data, e);
    }

    private static List<Map<String, Object>> getInputData(List<AbstractBatchApplication.Data> batch) {
        List<Map<String, Object>> input = new ArrayList<>(batch.size());
        for (AbstractBatchApplication.Data data : batch) {
            input.add(data.getInput());
        }
        return input;
    }

    /**
     * When the input and output share one variable name, no variable is set here.
     */
    private void setOutputData(List<AbstractBatchApplication.Data> batch, String inputVar, String outputVar) {
        if (!inputVar.equals(outputVar)) {
            for (AbstractBatchApplication.Data d : batch) {
                d.getTask().getFlowRuntime().getRootExecution().set(outputVar, d.getOutput());
            }
        }
    }

    /**
     * Builds one Data entry per fiber: the fiber task, its execution id, its input map and its
     * output map.
     */
    private List<AbstractBatchApplication.Data> prepareBatch(String inputVar, String outputVar) {
        List<AbstractBatchApplication.Data> list = new ArrayList<AbstractBatchApplication.Data>(fibers.size());
        
        for (Map.Entry<Long, String> t : fibers.entrySet()) {
            FiberTask f = this.getStream().getFiberTask(t.getKey());
            Execution root = f.getFlowRuntime().getRootExecution();
            Map<String, Object> in = getInput(root, inputVar);
            Map<String, Object> out = getOutput(root, outputVar);
            list.add(new AbstractBatchApplication.Data(f, t.getValue(), in, out));
        }
        
        return list;
    }

    /**
     * A missing output variable is replaced by an empty map narrowed through the output data type.
     */
    private Map<String, Object> getOutput(Execution root, String outputVar) {
        Map<String, Object> out = (Map<String, Object>) root.get(outputVar);
        if (out == null) {
            out = output.getDataType().narrow(Collections.emptyMap());
        }
        return out;
    }

    /**
     * A null input means the data is not ready yet, and an empty map means the input is empty.
     * Both throw, naming the input model.
     */
    private Map<String, Object> getInput(Execution root, String inputVar) {
        Map<String, Object> in = (Map<String, Object>) root.get(inputVar);
        if (in == null) {
            throw new DataFlowException(nodeId, nodeTitle,
                String.format(ResManager.loadKDString("输入数据未就绪，数据模型是：%s", "BatchTask_7", "isc-iscx-platform-core", new Object[0]), this.input.getName()));
        }
        if (in.isEmpty()) {
            throw new DataFlowException(nodeId, nodeTitle,
                String.format(ResManager.loadKDString("输入数据为空，数据模型是：%s", "BatchTask_8", "isc-iscx-platform-core", new Object[0]), this.input.getName()));
        }
        return in;
    }
    
    /**
     * Nothing to release: the fibers own their runtimes.
     */
    @Override
    public void close() {
        // do nothing
    }

}
