/*
 * Runs one data stream as a scheduled job. run first claims the stream row and builds a DataStream
 * with its WorkArea. It then drains the work area's task queue on this thread and on any sub-task
 * threads started through startSubTaskThread. The stream field is set only by setRunning, so every
 * later step in run depends on that claim succeeding. After draining, cleanup runs in a fixed
 * order: unregister the cancel signal, wait for sub-task threads, dispose the work area and
 * persist the final state, send the success or failure notice, then schedule a retry if the stream
 * failed.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;

public final class DataStreamJob implements Job {
	private long id;
	private String title;
	private long mutex;
	private boolean isLight;
	/**
	 * Written only by setRunning on the job thread; getRealtimeProgress and getJobSummary return
	 * empty results while it is still null.
	 */
	private volatile DataStream stream;
	private Timestamp start_time;

	public DataStreamJob(long id, String title, long mutex, boolean isLightJob) {
		this.id = id;
		this.title = title;
		this.mutex = mutex;
		this.isLight = isLightJob;
	}

	/**
	 * Rebuilds a job from the string getParam writes: the three comma-separated fields are id,
	 * mutex and the light flag, in that order, so the two methods must change together.
	 */
	DataStreamJob(String title, String param) {
		this.title = title;
		String[] s = param.split(",");
		this.id = D.l(s[0]);
		this.mutex = D.l(s[1]);
		this.isLight = D.x(s[2]);
	}

	public String getParam() {
		return id + "," + mutex + "," + isLight;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isLightTask() {
		return this.isLight;
	}

	public Object getStartTime() {
		return this.start_time;
	}

	@Override
	public JobFactory getFactory() {
		return new DataStreamJobFactory();
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public long getMutex() {
		return mutex;
	}

	DataStream getStream() {
		return stream;
	}

	@Override
	public Progress getRealtimeProgress() {
		if (stream == null)
			return null;
		int total = stream.getCounter().getTotalCount();
		int success = stream.getCounter().getCompletedCount();
		// Failed fibers count as done, so a stream with 10 items, 7 completed and 2 failed reports
		// 9 of 10.
		int failed = stream.getWorkArea().fiberCount(DataTask.State.Failed);
		String description = String.format(ResManager.loadKDString("%1$s; 工作区:%2$s, 线程数：%3$s", "DataStreamJob_3", "isc-iscx-platform-core"),
				stream.getContextDigest(), stream.getWorkArea().dataJobsCount(), threadCount);
		return new Job.Progress(total, success + failed, description);
	}

	public String getJobSummary() {
		if (stream == null)
			return "";

		String s = stream.getContextDigest();
		if (stream.getWorkArea().isFull()) {
			s += ResManager.loadKDString(", 工作区: 满载", "DataStreamJob_2", "isc-iscx-platform-core");
		}
		return s;
	}

	@Override
	public void run() {
		if (setRunning()) {
			try {
				IscRuntimeInfo.get().incDataFlowExecuteTotalCount();
				tryDeleteLogs();
				SignalManager.registerTask(D.s(id));
				ScheduleManager.submit(new DataStreamProgress(this), stream.getDataFlow().getCheckPoint());
				doMainTask();
			} catch (TaskCancelException e) {
				stream.getWorkArea().terminate();
				throw e;
			} finally {
				SignalManager.unregisterTask(D.s(id));
				waitForSubTasks();
				updateStateAndDisposeTask();
				sendDataStreamNotice();
				handleRetry();
			}
		}
	}

	private void handleRetry() {
		if (DataStreamState.F == stream.getWorkArea().getDataStreamState()) {
			// setRunning has already incremented the execute count, so the first run gives index
			// 0. With a maximum of 2 retries, runs 1 and 2 schedule a retry and run 3 does not.
			int retryIndex = stream.getExecuteCount() - 1;
			if (retryIndex < stream.getDataFlow().getMaxRetryTimes()) {
				// The interval is taken as minutes and turned into milliseconds from now; 5
				// becomes 300000.
				int delay = stream.getDataFlow().getRetryInterval(retryIndex) * 60 * 1000;
				DataStreamJob job = new DataStreamJob(id, title, mutex, isLight);
				JobEngine.submit(job, new Timestamp(System.currentTimeMillis() + delay));
			}
		}
	}

	private void sendDataStreamNotice() {
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		if (DataStreamState.F == state) {
			NoticeSend notice = stream.getDataFlow().getFailedNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.warning);
			}
		} else if (DataStreamState.S == state) {
			NoticeSend notice = stream.getDataFlow().getSuccessNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.message);
			}
		}
	}

	private Map<String, Object> createContext() {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$data", stream.getParams());
		ctx.put("$flow", stream.getFiberFlow());
		ctx.put("$stream", stream.getContext());
		return ctx;
	}

	private void doMainTask() {
		// Repeats while the work area accepts a reset to running. An error other than a cancel is
		// logged against the stream, and the loop tries again instead of ending the job.
		while (stream.getWorkArea().resetRunning()) {
			try {
				doTask();
			} catch (Throwable error) {
				handleUnexpectedError(error);
			}
		}
	}

	private void handleUnexpectedError(Throwable error) {
		if (error instanceof TaskCancelException) {
			throw (TaskCancelException) error;
		}
		Util.saveErrorLog(stream, error);
	}

	private void waitForSubTasks() {
		// Each sub-task thread decrements the work area's thread count when it ends. Disposal
		// waits until at most one thread is counted.
		while (stream.getWorkArea().getCurrentThreads() > 1) {
			D.sleep(20);
		}
	}

	private void tryDeleteLogs() {
		// Only a re-run, with an execute count above 1, clears the log rows left by earlier runs
		// of this stream.
		if (stream.getExecuteCount() > 1) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				String sql = "DELETE FROM t_iscx_data_stream_log WHERE fdata_stream=?";
				DbUtil.executeUpdate(cn, sql, D.asList(id), D.asList(Types.BIGINT));
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	private void updateStateAndDisposeTask() {
		// State is written in finally, so a failing dispose still leaves a persisted state.
		try {
			stream.getWorkArea().dispose();
		} finally {
			DataStreamState.update(stream);
		}
	}

	private boolean setRunning() {
		boolean running;
		// Only the caller whose conditional update switches the row to R goes on; any other caller
		// leaves stream null and run does nothing.
		if (running = DataStreamState.setRunning(id)) {
			start_time = new Timestamp(System.currentTimeMillis());
			DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
			stream = new DataStream(info, this);
			stream.getWorkArea().setRunning();
		}
		return running;
	}

	private void doTask() {
		threadCount.incrementAndGet();
		try {
			WorkArea workArea = stream.getWorkArea();
			DataTask task;
			// Each dequeued task is released back to the work area even if run throws; a cancel
			// raised by a task ends this thread's loop.
			while ((task = workArea.dequeue()) != null) {
				try {
					task.run();
				} finally {
					workArea.release(task);
				}
			}
		} finally {
			threadCount.decrementAndGet();
		}
	}

	void startSubTaskThread() {
		// Captured on the calling thread so the sub-task registers against the same signal tasks
		// before draining the shared queue.
		final List<String> tasks = SignalManager.currentTasks();
		DataCopyRunner.submitDataStreamTask(new Task() {
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					SignalManager.registerOnSubTaskBegin(tasks);
					try {
						doTask();
					} finally {
						SignalManager.unregisterOnSubTaskEnd();
					}
				} finally {
					// Runs last, even if registration fails, so waitForSubTasks in run can finish.
					stream.getWorkArea().decCurrentThreads();
				}
			}
		});

	}

	/**
	 * Counts threads currently inside doTask, the job thread and sub-task threads alike. Only
	 * getRealtimeProgress reports it, and it is separate from the work area's own thread count.
	 */
	private AtomicInteger threadCount = new AtomicInteger(0);

}
