/*
 * Holds the in-memory state of one data stream, built from a stored record: id, number, flow
 * definition, params JSON and execute count. A record with no saved context starts fresh, with
 * zero counters and one first task per params map created through the flow trigger. A record with
 * saved JSON in context_tag restores the counters, per-node counters, task sequence and still-open
 * tasks into the `WorkArea`. Fiber tasks and batch plugins reach the work area and node counters
 * through this object. It also offers a count summary for display, a read-only script context, the
 * last error and a local cache.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class DataStream {
	private long id;
	private String number;
	private DataFlowDefine dataFlow;
	private WorkArea workArea;
	private DataFiberCounter counter;
	private DataStreamJob mainJob;
	/**
	 * Volatile so a script reading "last_error" through `getContext` sees the latest value written
	 * by another thread.
	 */
	private transient volatile Throwable last_error;
	private int execute_count;
	private Object params;
	/**
	 * Capacity is 1024 * 8 = 8192 entries.
	 */
	private transient LocalCache<Object, Object> vc_cache = new LocalCache<>(1024 * 8);

	DataStream(DynamicObject info, DataStreamJob mainJob) {
		this.id = info.getLong("id");
		this.number = info.getString("number");
		this.dataFlow = DataFlowDefine.get(info.getLong("data_flow_def"));
		this.mainJob = mainJob;
		// The work area and params must be set before `initWorkArea`, because a fresh start reads
		// params and enqueues its first tasks into the work area.
		this.workArea = new WorkArea(this);
		this.params = Json.toObject(D.s(info.getString("params_tag")));
		this.execute_count = D.i(info.get("execute_count"));
		initWorkArea(info);
	}

	/**
	 * 汇总数据流及工作区中各状态任务的数量
	 */
	public String getContextDigest() {
		// Entries with a zero count are left out. For example, total 10, 7 completed, one failed
		// fiber and nothing else gives the total label with 10, then ", completed:7, failed:1" in
		// the localized labels. After the "other tasks" count, the same state labels repeat for
		// tasks that are not fibers.
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager
				.loadKDString("总行数:", "DataStream_4", "isc-iscx-platform-core", new Object[0])).append(counter.getTotalCount());//totalCount
		appendCount(sb, ResManager.loadKDString("完成", "DataStream_0", "isc-iscx-platform-core", new Object[0]),
				counter.getCompletedCount());//completed
		appendCount(sb, ResManager.loadKDString("撤销", "DataStream_2", "isc-iscx-platform-core", new Object[0]),
				counter.getTerminatedCount());//terminated
		appendCount(sb, ResManager.loadKDString("忽略", "DataStream_3", "isc-iscx-platform-core", new Object[0]),
				counter.getOmmittedCount());//ommitted
		appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]),
				workArea.fiberCount(DataTask.State.Failed));//failed
		appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]),
				workArea.fiberCount(DataTask.State.Ready));//ready
		appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]),
				workArea.fiberCount(DataTask.State.Blocked));//blocked
		appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]),
				workArea.fiberCount(DataTask.State.Waiting));//waiting
		appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]),
				workArea.fiberCount(DataTask.State.Running));//running
		appendCount(sb, ResManager.loadKDString("其他任务", "DataStream_11", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount());//other_count
		appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount(DataTask.State.Failed));//other_failed
		appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount(DataTask.State.Ready));//other_ready
		appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount(DataTask.State.Blocked));//other_blocked
		appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount(DataTask.State.Waiting));//other_waiting
		appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]),
				workArea.otherCount(DataTask.State.Running));//other_running
		return sb.toString();
	}

	public DataStreamJob getMainJob() {
		return mainJob;
	}

	public DataFiberCounter getCounter() {
		return counter;
	}

	private void appendCount(StringBuilder sb, String state, int count) {
		// Zero and negative counts are skipped, so the digest shows only the states that are
		// present.
		if (count > 0) {
			sb.append(", ").append(state).append(':').append(count);
		}
	}

	private void initWorkArea(DynamicObject info) {
		String context = D.s(info.getString("context_tag"));
		// With no saved context, the stream starts from its params; otherwise the counters and
		// tasks are restored from the JSON.
		if (context == null) {
			this.counter = new DataFiberCounter(0, 0, 0, 0);
			initWorkAreaWithParams(params);
		} else {
			Map<String, Object> json = (Map<String, Object>) Json.toObject(context);
			// The saved key "success" feeds the completed count.
			this.counter = new DataFiberCounter(D.i(json.get("total")), D.i(json.get("success")), D.i(json.get("terminated"))
					, D.i(json.get("ommitted")));
			restoreWorkArea(json);
		}
	}

	private void restoreWorkArea(Map<String, Object> json) {
		long task_sequence = D.l(json.get("task_sequence"));
		this.workArea.setTaskSequence(task_sequence);
		// Each entry restores one node's elapsed, completed and omitted figures; the per-node key
		// is spelled "ommited", unlike the top-level "ommitted".
		List<Map<String, Object>> counter = (List<Map<String, Object>>) json.get("counter");
		for (Map<String, Object> i : counter) {
			String nodeId = (String) i.get("id");
			long elapsed = D.l(i.get("elapsed"));
			int completed = D.i(i.get("completed"));
			int ommited = D.i(i.get("ommited"));
			NodeCounter c = new NodeCounter(completed, ommited, elapsed);
			this.workArea.addNodeCounter(nodeId, c);
		}
		List<Map<String, Object>> task = (List<Map<String, Object>>) json.get("task");
		for (Map<String, Object> i : task) {
			DataTask t = DataTaskUtil.fromJson(this, i);
			DataTask.State state = t.getState();
			// Closed tasks are dropped. An open task saved as Failed or Running is re-queued as
			// Ready, so it runs again; other open states are re-queued unchanged.
			if (!state.isClosed()) {
				// `compareAndSetState` takes the new state first and the expected state second.
				t.compareAndSetState(DataTask.State.Ready, DataTask.State.Failed);
				t.compareAndSetState(DataTask.State.Ready, DataTask.State.Running);
				this.workArea.enqueue(t);
			}
		}
	}

	private void initWorkAreaWithParams(Object params) {
		// A Map yields one first task and a List yields one task per element; any other value,
		// null included, throws `IllegalArgumentException`.
		if (params instanceof Map) {
			// if single
			DataTask job = this.dataFlow.getTrigger().createFirstTask(this, (Map<String, Object>) params);
			this.workArea.enqueue(job);
		} else if (params instanceof List) {
			// if list
			List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;
			for (Map<String, Object> i : paramList) {
				DataTask job = this.dataFlow.getTrigger().createFirstTask(this, i);
				this.workArea.enqueue(job);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}


	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public Object getParams() {
		return params;
	}

	WorkArea getWorkArea() {
		return workArea;
	}

	public int getExecuteCount() {
		return execute_count;
	}

	/**
	 * 获取指定起始节点的流程计数器
	 */
	public NodeCounter getNodeCounter(String fiberNodeId) {
		return workArea.getNodeCounter(fiberNodeId);
	}

	public DataFlowDefine getDataFlow() {
		return dataFlow;
	}

	public Flow getFiberFlow() {
		return dataFlow.getFiberFlow();
	}

	public Connector getConnector(String connectorAlias) {
		return dataFlow.getConnector(connectorAlias);
	}

	public LoggerLevel getLoggerLevel() {
		return dataFlow.getLoggerLevel();
	}

	public void addElapsedTime(String nodeId, long startTime) {
		// Adds the wall-clock milliseconds since `startTime` to the node's counter; a start 1000
		// ms ago adds 1000.
		long elapsed = System.currentTimeMillis() - startTime;
		getNodeCounter(nodeId).add(elapsed);
	}

	public static void addElapsedTime(Execution e, long startTime) {
		// Locates the stream through the fiber task bound to the execution's runtime, then
		// attributes the time to the executing node's id.
		FiberTask task = FiberTask.getCurrentTask(e.getRuntime());
		String nodeId = e.getDefine().getId();
		task.getStream().addElapsedTime(nodeId, startTime);
	}

	public FiberTask getFiberTask(Long fiberId) {
		return workArea.getFiberTask(fiberId);
	}

	public int fiberTaskCount(String startNodeId) {
		return workArea.fiberTaskCount(startNodeId);
	}

	public Context getContext() {
		// Only five property names are readable, and every other name gives null. `set` refuses
		// all writes, and `contains` answers false even for the readable names.
		return new Context() {
			@Override
			public Object get(String property) {
				if ("last_error".equals(property)) {
					return last_error;
				} else if ("number".equals(property)) {
					return number;
				} else if ("start_time".equals(property)) {
					return mainJob.getStartTime();
				} else if ("params".equals(property)) {
					return params;
				} else if ("execute_count".equals(property)) {
					return execute_count;
				}
				return null;
			}

			@Override
			public boolean set(String property, Object value) {
				return false;
			}

			@Override
			public boolean contains(String property) {
				return false;
			}
		};
	}

	void setLastError(Throwable error) {
		// A null argument is ignored, so the previously recorded error is kept.
		if (error != null) {
			this.last_error = error;
		}
	}

	public boolean isWorkAreaFull() {
		return workArea.isFull();
	}

	public LocalCache<Object, Object> getCache() {
		return this.vc_cache;
	}
}
