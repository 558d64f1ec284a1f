// Replacement for the base library's background job engine: a thread pool and a table of waiting/running jobs.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.TaskCancelException;

public final class JobEngine {
	private static final ThreadFactory DAEMON = r -> {
		Thread t = new Thread(r, "job");
		t.setDaemon(true);
		return t;
	};
	private static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMON);
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);
	private static final AtomicLong SEQ = new AtomicLong();
	private static final Map<Long, JobInfo> JOBS = new LinkedHashMap<>();
	private static final Set<Long> BUSY_MUTEXES = new HashSet<>();

	public static long submit(Job job) {
		return submitX(job, null, 0);
	}

	public static long submit(Job job, Timestamp at) {
		return submitX(job, at, 0);
	}

	public static long[] submit(Job[] jobs) {
		long[] ids = new long[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			ids[i] = submit(jobs[i]);
		}
		return ids;
	}

	/** Runs the job at the given time (null: now) in the submitter's context, as the given user unless 0. */
	public static long submitX(Job job, Timestamp at, long userId) {
		RequestContext ctx = RequestContext.get();
		if (userId != 0) {
			ctx = new RequestContext(ctx.getTenantId(), userId);
		}
		JobInfo info = new JobInfo(SEQ.incrementAndGet(), job, at == null ? 0 : at.getTime(), ctx);
		synchronized (JobEngine.class) {
			JOBS.put(info.getId(), info);
		}
		long delay = info.at - System.currentTimeMillis();
		if (delay > 0) {
			TIMER.schedule(JobEngine::dispatch, delay, TimeUnit.MILLISECONDS);
		} else {
			dispatch();
		}
		return info.getId();
	}

	/** Drops the owner's waiting jobs and sends a cancel signal (task id = the owner id) to its running ones. */
	public static synchronized void cancel(long ownerId) {
		JOBS.values().removeIf(i -> i.getOwnerId() == ownerId && !i.running);
		SignalManager.cancel(String.valueOf(ownerId));
		JobEngine.class.notifyAll();
	}

	/** The owner's waiting and running jobs. */
	public static synchronized List<JobInfo> getJobsWithOwnerId(long ownerId) {
		List<JobInfo> list = new ArrayList<>();
		for (JobInfo i : JOBS.values()) {
			if (i.getOwnerId() == ownerId) {
				list.add(i);
			}
		}
		return list;
	}

	/** A waiting job runs now (as soon as its mutex is free). */
	public static void startImmediately(long jobId) {
		synchronized (JobEngine.class) {
			JobInfo info = JOBS.get(jobId);
			if (info != null) {
				info.at = 0;
			}
		}
		dispatch();
	}

	/** Waits until no job is waiting or running; false if the time ran out first. */
	public static synchronized boolean awaitIdle(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		long left;
		while (!JOBS.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
			JobEngine.class.wait(left);
		}
		return JOBS.isEmpty();
	}

	private static synchronized void dispatch() {
		long now = System.currentTimeMillis();
		for (JobInfo i : JOBS.values()) {
			if (!i.running && i.at <= now && (i.mutex == 0 || BUSY_MUTEXES.add(i.mutex))) {
				i.running = true;
				POOL.execute(() -> run(i));
			}
		}
	}

	private static void run(JobInfo info) {
		String owner = String.valueOf(info.getOwnerId());
		SignalManager.registerTask(owner);
		RequestContext.set(info.context);
		try {
			info.factory.getDeclaredConstructor().newInstance().create(info.getTitle(), info.param).run();
		} catch (TaskCancelException e) {
			// cancelled: the job has cleaned up
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			RequestContext.set(null);
			SignalManager.unregisterTask(owner);
			synchronized (JobEngine.class) {
				JOBS.remove(info.getId());
				BUSY_MUTEXES.remove(info.mutex);
				JobEngine.class.notifyAll();
			}
			dispatch();
		}
	}
}
