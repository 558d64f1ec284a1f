/*
 * Keeps every data task of one DataStream and moves it between a ready queue, a running pool and a
 * blocked pool, with almost every method synchronized on the instance. enqueue files a new task by
 * its state, dequeue hands the next ready task to a worker and may start more worker threads, and
 * release files a returned task by its new state and wakes resumable blocked tasks once nothing is
 * ready. Batch nodes gather fiber executions through appendBatch until the batch size is reached.
 * generateContextJson builds a JSON snapshot from the task sequence, the node counters and
 * per-task JSON cached in jsonBuffer, whose entries are dropped whenever a task is released or
 * made ready again. The running, failed and terminated flags feed getDataStreamState.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.job.task.BatchTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * 工作区，此对象是线程安全的
 *
 */
final class WorkArea {
	/**
	 * 任务序号
	 */
	private AtomicLong taskSequence = new AtomicLong(0);
	/**
	 * 各节点的计数器，key是节点ID
	 */
	private ConcurrentHashMap<String, NodeCounter> nodeCounters = new ConcurrentHashMap<>();

	/**
	 * 按起始节点ID统计的数据纤程任务数量
	 */
	private Map<String, AtomicInteger> fiberTaskCounters = new HashMap<>();

	/**
	 * 工作区中所有的任务，key是任务ID
	 */
	private Map<Long, DataTask> dataTasks = new LinkedHashMap<>();
	/**
	 * 正在执行的任务
	 */
	private Set<DataTask> runningTaskPool = new HashSet<>();
	/**
	 * 等待执行的任务
	 */
	private DataTaskQueue readyTaskQueue = new DataTaskQueue();
	/**
	 * 暂时停止执行的任务
	 */
	private Set<DataTask> blockedTaskPool = new HashSet<>();
	/**
	 * 尚未就绪的批量作业任务，key是批量作业节点ID
	 */
	private Map<String, BatchTask> batchTaskPool = new HashMap<>();
	/**
	 * JSON缓存信息
	 */
	private Map<Long, String> jsonBuffer = new HashMap<>();
	/**
	 * 数据流
	 */
	private DataStream stream;

	/**
	 * 工作区最多可容纳的工作任务数量
	 */
	private int capacity;

	/**
	 * 最多可同时执行的线程数
	 */
	private int maxThreads;
	/**
	 * 正在执行的线程数
	 */
	private int currentThreads;

	/**
	 * Set by setRunning and cleared by resetRunning once no task is running or ready.
	 */
	private boolean is_running = false;

	/**
	 * Set when a released task is Failed; nothing in this class clears it.
	 */
	private boolean has_failed = false;

	/**
	 * Set by terminate or by releasing a Terminated task; once set, enqueue ignores new tasks.
	 */
	private boolean has_terminated = false;

	/**
	 * Both limits are clamped to at least 1, so a configured thread count of 0 still gives
	 * maxThreads 1.
	 */
	WorkArea(DataStream stream) {
		this.stream = stream;
		this.maxThreads = Math.max(1, stream.getDataFlow().getMaxThreads());
		this.capacity = Math.max(1, stream.getDataFlow().getWorkAreaSize());
	}

	synchronized boolean isRunning() {
		return is_running;
	}

	/**
	 * Checks run in priority order: running beats terminated, terminated beats failed, and an idle
	 * area still holding tasks (only Waiting or Blocked ones, for example) gets the last state.
	 */
	synchronized DataStreamState getDataStreamState() {
		if (is_running) {
			return DataStreamState.R;
		} else if (has_terminated) {
			return DataStreamState.X;
		} else if (has_failed) {
			return DataStreamState.F;
		} else if (dataTasks.isEmpty()) {
			return DataStreamState.S;
		} else {
			return DataStreamState.U;
		}
	}

	/**
	 * The count starts at 1 for the calling thread; tryStartSubTask adds threads up to maxThreads.
	 */
	synchronized void setRunning() {
		this.is_running = true;
		this.currentThreads = 1;
	}

	/**
	 * Ready and blocked tasks are dropped from their queues. Tasks that are not Running and whose
	 * compareAndSetState call succeeds get a trace and leave dataTasks. Running tasks stay and are
	 * removed when released in the Terminated state.
	 */
	synchronized void terminate() {
		has_terminated = true;
		readyTaskQueue.clear();
		blockedTaskPool.clear();
		jsonBuffer.clear();

		Iterator<Map.Entry<Long, DataTask>> i = dataTasks.entrySet().iterator();
		while (i.hasNext()) {
			DataTask t = i.next().getValue();
			DataTask.State state = t.getState();
			if (state != DataTask.State.Running // 运行中的不能 terminate
					&& t.compareAndSetState(DataTask.State.Terminated, state)) {
				DataTask.saveTaskTrace(t);
				i.remove();
			}
		}

		resetRunning();
	}

	/**
	 * Only ever clears the flag; when work remains it returns the current flag unchanged rather
	 * than setting it.
	 */
	synchronized boolean resetRunning() {
		if (runningTaskPool.isEmpty() && readyTaskQueue.isEmpty()) {
			is_running = false;
			return false;
		}

		return is_running;
	}

	/**
	 * Linear scan over all tasks, so the cost grows with the work area size.
	 */
	synchronized int fiberCount(DataTask.State state) {
		int count = 0;
		for (DataTask job : dataTasks.values()) {
			if (state == job.getState() && job instanceof FiberTask) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every non-fiber task, such as batch tasks, whatever their state.
	 */
	synchronized int otherCount() {
		int count = 0;
		for (DataTask job : dataTasks.values()) {
			if (!(job instanceof FiberTask)) {
				count++;
			}
		}
		return count;
	}

	synchronized int otherCount(DataTask.State state) {
		int count = 0;
		for (DataTask job : dataTasks.values()) {
			if (state == job.getState() && !(job instanceof FiberTask)) {
				count++;
			}
		}
		return count;
	}

	synchronized int dataJobsCount() {
		return dataTasks.size();
	}

	/**
	 * Failed tasks are never removed on release, so they stay countable here.
	 */
	synchronized int failedJobsCount() {
		int count = 0;
		for (DataTask job : dataTasks.values()) {
			if (job.getState() == DataTask.State.Failed) {
				count++;
			}
		}
		return count;
	}

	synchronized int readyJobsCount() {
		return readyTaskQueue.size();
	}

	/**
	 * 释放给定的任务。对任务状态所做的改变会影响任务所属的队列
	 */
	synchronized void release(DataTask task) {
		try {
			stream.setLastError(task.getError());
			decreaseFiberTaskCounter(task);
			this.innerReleaseTask(task);
			rescheduleBlockedTasks();
		} finally {
			resetRunning();
		}
	}

	/**
	 * The cached JSON is discarded because the state has changed. Success and Terminated tasks
	 * leave dataTasks, while Waiting and Failed tasks stay there without joining any queue.
	 */
	private synchronized void innerReleaseTask(DataTask task) {
		jsonBuffer.remove(task.getId());
		runningTaskPool.remove(task);

		switch (task.getState()) {
		case Success:
			dataTasks.remove(task.getId());
			break;
		case Waiting:
			break;
		case Blocked:
			blockedTaskPool.add(task);
			break;
		case Ready:
			readyTaskQueue.enqueue(task);
			break;
		case Failed:
			has_failed = true;// 在执行任务的时候失败
			break;
		case Terminated:// 任务在运行的过程中是不能被回收的
			dataTasks.remove(task.getId());
			has_terminated = true;
			break;
		default:
			// Reached for any state not listed, for example a task still Running.
			String s = String.format(ResManager.loadKDString(
					"被释放的任务状态不合法，ID是：%1$s，任务类型是：%2$s，状态是：%3$s",
					"WorkArea_5", "isc-iscx-platform-core",
					new Object[0]), task.getId(),
					task.getClass().getSimpleName(), task.getState());
			throw new IllegalArgumentException(s);
		}
	}

	/**
	 * 生成数据纤程上下文信息，信息用 JSON 表示
	 *
	 * @return 数据纤程上下文信息的 JSON 表示
	 */
	synchronized String generateContextJson() {
		// prebuild job jsons
		for (Map.Entry<Long, DataTask> e : dataTasks.entrySet()) {
			// Tasks are serialized only when no cached JSON exists, so unchanged tasks are not
			// serialized again on every snapshot.
			if (!jsonBuffer.containsKey(e.getKey())) {
				jsonBuffer.put(e.getKey(), Json.toString(e.getValue().toJson()));
			}
		}

		StringBuilder json = new StringBuilder(512 * 1024);
		json.append('{');
		// sequence
		appendTaskSequence(json);
		json.append(',');
		// counters
		appendCounters(json);
		json.append(',');
		// tasks
		appendTasks(json);

		// The overall totals come from the stream's own fiber counter, not from this area's tasks.
		DataFiberCounter c = stream.getCounter();

		json.append(",\"total\":").append(c.getTotalCount());
		json.append(",\"success\":").append(c.getCompletedCount());
		json.append(",\"terminated\":").append(c.getTerminatedCount());
		json.append(",\"ommitted\":").append(c.getOmmittedCount());
		json.append('}');
		return json.toString();
	}

	private void appendTaskSequence(StringBuilder json) {
		// The sequence is written as a quoted string, not a number.
		json.append('"').append("task_sequence").append('"').append(':').append('"').append(taskSequence.get()).append('"');
	}

	/**
	 * Failures are tallied per node across fiber tasks: if two fiber tasks list node A as failed,
	 * A's entry is incremented twice and reported as 2.
	 */
	private void appendCounters(StringBuilder json) {
		Map<String, Integer> failedNodes = new HashMap<>();
		for (DataTask t : dataTasks.values()) {
			if (t instanceof FiberTask) {
				for (String nodeId : ((FiberTask) t).getFailedNodes()) {
					failedNodes.put(nodeId, 1 + D.i(failedNodes.get(nodeId)));
				}
			}
		}

		json.append("\"counter\":");
		json.append('[');
		boolean first = true;
		for (Map.Entry<String, NodeCounter> e : nodeCounters.entrySet()) {
			if (first) {
				first = false;
			} else {
				json.append(',');
			}
			String nodeId = e.getKey();
			NodeCounter c = e.getValue();

			json.append('{');
			json.append('"').append("id").append('"').append(':').append('"').append(nodeId).append('"');

			json.append(',');
			// Double quotes in titles become single quotes so they do not end the JSON string
			// early.
			String nodeTitle = stream.getFiberFlow().getNode(nodeId).getTitle().replace('"', '\'');
			json.append('"').append("title").append('"').append(':').append('"').append(nodeTitle).append('"');

			json.append(',');
			// The trailing space after each number is plain JSON whitespace.
			json.append('"').append("elapsed").append('"').append(':').append(c.getTimeElapsed()).append(' ');

			json.append(',');
			json.append('"').append("completed").append('"').append(':').append(c.getCompletedCount()).append(' ');

			json.append(',');
			json.append('"').append("ommited").append('"').append(':').append(c.getOmmitedCount()).append(' ');

			json.append(',');
			json.append('"').append("failed").append('"').append(':').append(D.i(failedNodes.get(nodeId))).append(' ');

			json.append('}');
		}
		json.append(']');
	}

	/**
	 * Reads jsonBuffer, which holds JSON for every task in dataTasks once generateContextJson has
	 * filled it; HashMap order decides the array order.
	 */
	private void appendTasks(StringBuilder json) {
		json.append('"').append("task").append('"').append(':');
		json.append('[');
		boolean first = true;
		for (String item : jsonBuffer.values()) {
			if (first) {
				first = false;
			} else {
				json.append(',');
			}
			json.append(item);
		}
		json.append(']');
	}

	/**
	 * Every task counts toward capacity, including blocked, waiting and failed ones.
	 */
	synchronized boolean isFull() {
		return capacity <= dataTasks.size();
	}

	/**
	 * 从队列头部取出一个数据纤程
	 * 
	 * @return 数据纤程
	 */
	synchronized DataTask dequeue() {
		// An empty queue yields null and starts no threads.
		if (readyTaskQueue.isEmpty()) {
			return null;
		}
		try {
			DataTask job = readyTaskQueue.dequeue();
			runningTaskPool.add(job);

			if (!jsonBuffer.containsKey(job.getId())) {
				jsonBuffer.put(job.getId(), Json.toString(job.toJson()));
			}

			return job;
		} finally {
			// Runs after the dequeue, so the extra threads are sized to the ready tasks still left
			// in the queue.
			tryStartSubTask();
		}
	}

	synchronized void enqueue(DataTask t) {
		// After termination new tasks are silently dropped.
		if (has_terminated) {
			return;
		}

		// A duplicate ID throws before any counter or collection changes.
		if (dataTasks.containsKey(t.getId())) {
			String s = String.format(ResManager.loadKDString("任务ID重复，ID是：%1$s，任务类型是：%2$s",
					"WorkArea_6", "isc-iscx-platform-core", new Object[0]),
					t.getId(), t.getClass().getSimpleName());
			throw new IllegalArgumentException(s);
		}

		increaseFiberTaskCounter(t);

		dataTasks.put(t.getId(), t);
		// A task in any other state, such as Waiting, is held only in dataTasks.
		if (t.getState() == DataTask.State.Ready) {// 就绪的任务进入等待执行队列
			readyTaskQueue.enqueue(t);
		} else if (t.getState() == DataTask.State.Blocked) {// 阻塞的任务进入暂停池
			blockedTaskPool.add(t);
		}
	}

	/**
	 * Counts tasks per start node, creating the counter on the first fiber task for that node.
	 */
	private synchronized void increaseFiberTaskCounter(DataTask t) {
		if (t instanceof FiberTask) {
			String key = ((FiberTask) t).getStartNodeId();
			AtomicInteger counter = fiberTaskCounters.get(key);
			if (counter == null) {
				fiberTaskCounters.put(key, new AtomicInteger(1));
			} else {
				counter.incrementAndGet();
			}
		}
	}

	synchronized int fiberTaskCount(String startNodeId) {
		AtomicInteger counter = fiberTaskCounters.get(startNodeId);
		if (counter == null) {
			return 0;
		} else {
			return counter.get();
		}
	}

	private synchronized void decreaseFiberTaskCounter(DataTask t) {
		// Only closed states lower the count, so tasks released as Blocked, Ready or Waiting keep
		// theirs.
		if (t.getState().isClosed()) {
			if (t instanceof FiberTask) {
				String key = ((FiberTask) t).getStartNodeId();
				AtomicInteger counter = fiberTaskCounters.get(key);
				if (counter != null) {
					counter.decrementAndGet();
				}
			}
		}
	}

	/**
	 * The cached JSON is dropped so the next snapshot reserializes the task with its Ready state.
	 */
	private synchronized void moveToReady(DataTask task) {
		task.setState(DataTask.State.Ready);
		readyTaskQueue.enqueue(task);
		blockedTaskPool.remove(task);
		jsonBuffer.remove(task.getId());
	}

	/**
	 * Wakes only the tasks whose isResumeable returns true; the others stay blocked.
	 */
	private synchronized void rescheduleBlockedTasks() {
		// 当工作区内没有可执行的任务且存在暂停的任务时，重新调度可唤醒的任务
		if (readyTaskQueue.isEmpty() && !blockedTaskPool.isEmpty()) {
			Iterator<DataTask> it = blockedTaskPool.iterator();
			while (it.hasNext()) {
				DataTask t = it.next();
				if (t.isResumeable()) {
					t.setState(DataTask.State.Ready);
					readyTaskQueue.enqueue(t);
					it.remove();
					jsonBuffer.remove(t.getId());
				}
			}
			// Clearing the pool makes the next appendBatch for any node start a new BatchTask;
			// batches already created stay in dataTasks.
			batchTaskPool.clear();
		}
	}

	private synchronized void tryStartSubTask() {
		// For example, maxThreads 4, currentThreads 1 and 5 ready tasks start 3 threads; if
		// currentThreads already meets or exceeds maxThreads, j is zero or negative and no thread
		// starts.
		int j = Math.min(maxThreads - currentThreads, readyTaskQueue.size());
		for (int i = 0; i < j; i++) {
			stream.getMainJob().startSubTaskThread();
			currentThreads++;
		}
	}

	synchronized int getCurrentThreads() {
		return currentThreads;
	}

	synchronized void decCurrentThreads() {
		currentThreads--;
	}

	/**
	 * Not synchronized; putIfAbsent followed by a second get makes concurrent callers end up with
	 * the same counter.
	 */
	NodeCounter getNodeCounter(String fiberNodeId) {
		NodeCounter c = nodeCounters.get(fiberNodeId);
		if (c == null) {
			nodeCounters.putIfAbsent(fiberNodeId, new NodeCounter(0, 0, 0));
			c = nodeCounters.get(fiberNodeId);
		}
		return c;
	}

	/**
	 * Errors from one close are swallowed so every task gets closed; the tasks stay in dataTasks.
	 */
	synchronized void dispose() {
		for (DataTask t : dataTasks.values()) {
			try {
				t.close();
			} catch (Throwable ignore) {

			}
		}
	}

	long incTaskSequence() {
		return this.taskSequence.incrementAndGet();
	}

	/**
	 * The next incTaskSequence then returns this value plus one.
	 */
	void setTaskSequence(long task_sequence) {
		this.taskSequence.set(task_sequence);
	}

	/**
	 * Replaces any counter already held for the node.
	 */
	void addNodeCounter(String nodeId, NodeCounter c) {
		nodeCounters.put(nodeId, c);
	}

	/**
	 * 将流程添加进批量作业的流程队列中，如果达到了批量作业的队列最大值，就让批量作业任务就绪。
	 */
	protected synchronized void appendBatch(Execution e, int batchSize) {
		// The node ID keys the pending batch, so each batch node fills at most one batch at a
		// time.
		String nodeId = e.getDefine().getId();
		BatchTask batch = batchTaskPool.get(nodeId);
		if (batch == null) {
			batch = new BatchTask(stream, batchSize, nodeId);
			enqueue(batch);
			batchTaskPool.put(nodeId, batch);
		}
		batch.appendFiberTask(FiberTask.getCurrentTask(e), e.getId());
		// With batchSize 3, the third appended execution makes the batch ready and takes it out of
		// the pool, so the fourth one starts a new batch.
		if (batch.getFiberCount() >= batchSize) {
			moveToReady(batch);
			batchTaskPool.remove(nodeId);
		}
	}

	/**
	 * Closed tasks are skipped. A task whose app has not started is simply made ready; otherwise
	 * the execution gets a null injection first. A failed injection throws and leaves the
	 * remaining entries unprocessed.
	 */
	protected synchronized void resumeBatch(
			List<AbstractBatchApplication.Data> batch) {
		for (AbstractBatchApplication.Data d : batch) {
			FiberTask task = d.getTask();
			if (task.getState().isClosed()) {
				continue;
			}

			FlowRuntime runtime = task.getFlowRuntime();

			String executionId = d.getExecutionId();
			if (!runtime.getExecution(executionId).isAppStarted()) {
				this.moveToReady(task);
				continue;
			}
			if (runtime.inject(executionId, null)) {
				this.moveToReady(task);
			} else {
				throw new IscBizException(ResManager.loadKDString(
						"不可能的错误，唤醒数据线任务失败。", "WorkArea_4",
						"isc-iscx-platform-core", new Object[0]));
			}
		}
	}

	/**
	 * Returns null for an unknown ID; an ID that maps to a non-fiber task makes the cast throw
	 * ClassCastException.
	 */
	synchronized FiberTask getFiberTask(Long fiberId) {
		return (FiberTask) dataTasks.get(fiberId);
	}
}
