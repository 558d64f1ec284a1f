/*
 * Runs a single row of data through its own runtime of the stream's fiber flow, starting at a
 * given node. The constructor names the runtime after the task id, stores the row under the data
 * model's variable and keeps its digest, which innerGetContextDigest returns. doJob puts the task
 * into the runtime as the transient "$this" and resumes the runtime. A closed runtime means
 * Success; otherwise the task is Waiting. The static helpers use "$this" to find the task from an
 * execution and update per-node counters. A "failed_nodes" set stored as a runtime property tracks
 * the ids of failing nodes.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class FiberTask extends DataTask {

    private FlowRuntime fiber;
    private String startNodeId;
    
    /**
     * Each new fiber increments the global fiber count. Restoring from JSON does not increment it
     * again.
     */
    public FiberTask(DataStream stream, String startNodeId, AbstractDataModel dataModel, Map<String, Object> data) {
        super(stream);
        this.startNodeId = startNodeId;
        this.fiber = stream.getFiberFlow().newInstance(String.valueOf(this.getId()));
        // 纤程将从 startNodeId 节点开始执行（而非由节点定义的开始节点）
        this.fiber.setStartup(new String[] {startNodeId});
        DataFlowNodeExecutionSync.setStartNode(this.fiber, startNodeId);
        this.fiber.set(dataModel.getVariableName(), data);
        this.fiber.setProperty("input_digest", dataModel.digest(data));
        IscRuntimeInfo.get().incDataFlowFiberCount();
    }

    /**
     * Rebuilds the runtime from "runtime". "$this" is set again by doJob, not here.
     */
    FiberTask(DataStream stream, Map<String, Object> json) {
        super(stream, json);
        Flow flow = stream.getFiberFlow();
        this.fiber = flow.fromJson((Map<String, Object>)json.get("runtime"));
        this.startNodeId = (String) json.get("startNodeId");
    }
    
    public FlowRuntime getFlowRuntime() {
        return fiber;
    }

    @Override
    public String innerGetContextDigest() {
        return (String) this.fiber.getProperty("input_digest");  
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    protected void innerToJson(Map<String, Object> json) {
        json.put("runtime", fiber.toJson());
        json.put("startNodeId", startNodeId);
    }

    /**
     * "$this" must be set before resume, because node code reached during resume calls
     * getCurrentTask and the counter helpers.
     */
    @Override
    protected void doJob() {
        // 将自身注入到上下文中
        this.fiber.setTransientProperty("$this", this);
        
        try {
            this.fiber.resume();
            
            // Only a closed runtime counts as completed, in both the stream counter and the global
            // counter. A runtime that stops without closing leaves the task Waiting.
            if (this.fiber.isClosed()) {
                this.setState(State.Success);
                getStream().getCounter().incCompletedCount();
                IscRuntimeInfo.get().incDataFlowFiberCompleteCount();
            } else {
                this.setState(State.Waiting);
            }
        } catch (TaskCancelException e) {
            // 如果是在 resume 中被取消，则终止该纤程
            this.fiber.terminate();
            // 注意 异常依然会被抛出
            throw e;
        }
    }
    
    /**
     * Keyed by the node definition id in a set, so repeated failures of one node are recorded
     * once.
     */
    void registerFailedNode(Execution e) {
        Set<String> failedNodes = innerGetFailedNodes();
        failedNodes.add(e.getDefine().getId());
    }
    
    void unregisterFailedNode(Execution e) {
        Set<String> failedNodes = innerGetFailedNodes();
        failedNodes.remove(e.getDefine().getId());
    }

    /**
     * Callers get a read-only view, or a shared empty set, and cannot change the stored set.
     */
    public Set<String> getFailedNodes() {
        Set<String> s = innerGetFailedNodes();
        return s.isEmpty() ? Collections.<String> emptySet() : Collections.unmodifiableSet(s);
    }
    
    /**
     * Creates the set on first use and stores it as the runtime property, so later calls see the
     * same set.
     */
    private Set<String> innerGetFailedNodes() {
        Set<String> failedNodes = (Set<String>) fiber.getProperty("failed_nodes");
        if (failedNodes == null) {
            failedNodes = new HashSet<String>();
            fiber.setProperty("failed_nodes", failedNodes);
        }
        return failedNodes;
    }
    
    @Override
    public boolean isResumeable() {
        return false;
    }
    
    public static FiberTask getCurrentTask(Execution e) {
        return (FiberTask) e.getRuntime().getTransientProperty("$this");
    }
    
    public static FiberTask getCurrentTask(FlowRuntime fiber) {
        return (FiberTask) fiber.getTransientProperty("$this");
    }

    /**
     * Requires a running fiber: without "$this" the task is null and the call fails.
     */
    public static void incOmmitedCount(Execution e) {
        FiberTask task = getCurrentTask(e.getRuntime());
        String nodeId = e.getDefine().getId();
        task.getStream().getNodeCounter(nodeId).incOmmitedCount();
    }
    
    public static void incCompletedCount(Execution e) {
        FiberTask task = getCurrentTask(e.getRuntime());
        String nodeId = e.getDefine().getId();
        task.getStream().getNodeCounter(nodeId).incCompletedCount();
    }

    /**
     * A stopped node counts as both completed and omitted before the execution is stopped.
     */
    public static void stopCurrentFiber(Execution e) {
        incCompletedCount(e);
        incOmmitedCount(e);
        DataFlowNodeExecutionSync.stop(e);
    }

}
