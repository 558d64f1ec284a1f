/*
 * Runs DataStreamJob synchronously on streams built by Streams and checks what it stores: state
 * letter, execute count, summary and parsed context, trace and log rows, sent notices, and retry
 * jobs registered with JobEngine. Failures come from a filter script that throws while a
 * test-owned system property is set; clearing the property lets a later resume or retry succeed.
 * Helpers find the sent notice, assert the single waiting retry, and start that retry at once and
 * wait for it to finish. The cancel test instead runs the job on its own thread so it can watch
 * progress and cancel mid-run.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscx.platform.core.res.Fixture;

class DataStreamJobTest {
	/** A notice whose title names the stream and whose content shows its params. */
	private static long notice() {
		// The title renders the stream number and the content renders the min_amount param; sent()
		// finds the message by that rendered title.
		return resource("DataLoad.NoticeSend", unique("n"), map("title", "#{$stream.number} ended", "content",
				"min #{$data.min_amount}", "receivers", Arrays.asList(1)));
	}

	private static Map<String, Object> sent(long stream) {
		// Rebuilds the title as the template renders it and returns the first sent message that
		// matches, or null when none does.
		String title = Streams.load(stream).getString("number") + " ended";
		for (Map<String, Object> m : MessageCenterServiceHelper.getSentMessages()) {
			if (title.equals(m.get("title"))) {
				return m;
			}
		}
		return null;
	}

	/** A filter condition that throws while the system property is set. */
	private static String failingWhile(String property, String condition) {
		// The script throws while the property holds the "1" the tests set, and evaluates the
		// condition once it is cleared.
		return "if (java.lang.System.getProperty('" + property + "')) throw 'broken'; " + condition;
	}

	private static JobInfo retry(long stream) {
		// Asserting exactly one job owned by the stream checks that a failure schedules a single
		// retry.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(stream);
		assertEquals(1, jobs.size());
		return jobs.get(0);
	}

	/** Waits at most 10 s for the condition. */
	private static void await(BooleanSupplier condition) {
		// Polls every 20 ms and fails with "timed out" once 10 s have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			D.sleep(20);
		}
	}

	/** Starts the waiting retry now and waits for its end. */
	private static void runNow(final long stream, final JobInfo job) {
		JobEngine.startImmediately(job.getId());
		// The retry has ended when the stream owns no job or owns a different one, such as the
		// next retry scheduled after another failure.
		await(() -> JobEngine.getJobsWithOwnerId(stream).isEmpty()
				|| JobEngine.getJobsWithOwnerId(stream).get(0).getId() != job.getId());
	}

	@Test
	void runsAStreamToSuccessWithCountsTracesAndNotice() throws Exception {
		// Rows are ids 1 to 4 with amounts 10 to 40; min_amount 15 reads ids 2, 3 and 4 (total 3),
		// and the filter amount > 20 drops id 2 (ommitted 1), so only ids 3 and 4 reach the
		// mapping.
		Streams s = new Streams(10, 20, 30, 40);
		long define = s.manualFlow("$data.amount > 20", "logger_level", "ALL", "success_notice", notice());
		long id = s.stream(define, map("min_amount", 15));
		// run() executes on this thread, so the record is final when it returns.
		new DataStreamJob(id, "n", 0, false).run();

		DynamicObject r = Streams.load(id);
		assertEquals("S", r.getString("state"));
		assertEquals(1, r.getInt("execute_count"));
		assertEquals("总行数:3, 完成:3, 忽略:1", r.getString("context"));
		Map<String, Object> ctx = Streams.context(id);
		// The task list is empty once every task has ended.
		assertEquals(Arrays.asList(3, 3, 1, 0), Arrays.asList(D.i(ctx.get("total")), D.i(ctx.get("success")),
				D.i(ctx.get("ommitted")), ((List<?>) ctx.get("task")).size()));
		Map<?, ?> flt = null;
		for (Object c : (List<?>) ctx.get("counter")) {
			// Keeps the last counter whose id is "flt".
			flt = "flt".equals(((Map<?, ?>) c).get("id")) ? (Map<?, ?>) c : flt;
		}
		assertEquals(Arrays.asList("flt node", 3, 1, 0), Arrays.asList(flt.get("title"), D.i(flt.get("completed")),
				D.i(flt.get("ommited")), D.i(flt.get("failed"))));
		// a fiber per row read; the filtered row stops before the mapping
		Set<String> traces = new TreeSet<String>();
		for (DynamicObject t : Streams.rows("iscx_data_stream_trace", id)) {
			// A row counts as mapped when its data_tag holds the title the mapping derives from
			// the name column, "o" followed by the id.
			boolean mapped = t.getString("data_tag").contains("\"title\":\"o" + t.getString("data") + "\"");
			traces.add(t.getString("type") + " " + t.getString("state") + " " + t.getString("data") + (mapped ? " mapped" : ""));
		}
		// The TreeSet sorts the traces, so the check does not depend on fiber order.
		assertEquals("[FiberTask Success 2, FiberTask Success 3 mapped, FiberTask Success 4 mapped, StreamTask Success 无]",
				traces.toString());
		// "min 15" is the rendered min_amount param, and receivers come back as longs.
		assertEquals(map("type", "message", "title", r.getString("number") + " ended", "content", "min 15", "receivers",
				Arrays.asList(1L)), sent(id));
	}

	@Test
	void aFailingNodeIsLoggedRetriedAndResumed() throws Exception {
		String broken = unique("t5.broken");
		System.setProperty(broken, "1");
		Streams s = new Streams(10, 20, 30, 40);
		// a work area of 2 holds the stream task and one fiber: the failed fiber keeps the stream task blocked
		long define = s.manualFlow(failingWhile(broken, "$data.amount > 20"), "work_area_size", 2, "max_retry_times", 1,
				"failed_notice", notice());
		long id = s.stream(define, map("min_amount", 15));
		// The first row read (id 2) fails in the filter, and with the area full the stream task
		// stays blocked, so the run ends failed.
		new DataStreamJob(id, "n", 0, false).run();

		assertEquals("F", Streams.load(id).getString("state"));
		DynamicObject[] logs = Streams.rows("iscx_data_stream_log", id);
		assertEquals(1, logs.length);
		// The log names the failed node, its title and the row id it ran on.
		assertEquals("flt|flt node|2", logs[0].getString("node") + "|" + logs[0].getString("node_title") + "|"
				+ logs[0].getString("data"));
		assertTrue(logs[0].getString("error").startsWith("节点“flt node”执行失败。"), logs[0].getString("error"));
		assertEquals("warning", sent(id).get("type"));
		assertEquals(0, Streams.rows("iscx_data_stream_trace", id).length); // logger level ERROR: no traces
		JobInfo retry = retry(id);
		// The retry waits about one minute, rounded to whole minutes.
		assertEquals(1, Math.round((retry.getStartTime() - System.currentTimeMillis()) / 60000.0));

		// the re-run deletes the logs, runs the failed fiber again and reads on after the rows read
		System.clearProperty(broken);
		// The property must be cleared before the retry runs, or it would fail again.
		runNow(id, retry);
		DynamicObject r = Streams.load(id);
		// The retry raises execute_count to 2 and reaches the same counts as a clean run.
		assertEquals("S|2|总行数:3, 完成:3, 忽略:1", r.getString("state") + "|" + r.getInt("execute_count") + "|"
				+ r.getString("context"));
		assertEquals(0, Streams.rows("iscx_data_stream_log", id).length);
		// Success leaves no further retry job.
		assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
	}

	@Test
	void aTaskSavedWhileRunningRunsAgainOnResume() throws Exception {
		String broken = unique("t5.broken");
		System.setProperty(broken, "1");
		Streams s = new Streams(20);
		// min_amount 0 reads the single row.
		long id = s.stream(s.manualFlow(failingWhile(broken, "true"), "work_area_size", 2), map("min_amount", 0));
		new DataStreamJob(id, "n", 0, false).run();
		System.clearProperty(broken);
		// the context as a check point saves it while the fiber runs, then the run is interrupted
		DynamicObject r = Streams.load(id);
		// Marking the failed task Running in the saved context makes it look as if the run stopped
		// mid-fiber; the resume must run that task again.
		r.set("context_tag", r.getString("context_tag").replace("\"state\":\"Failed\"", "\"state\":\"Running\""));
		SaveServiceHelper.save(new DynamicObject[] { r });
		new DataStreamJob(id, "n", 0, false).run();
		assertEquals("S|总行数:1, 完成:1", Streams.load(id).getString("state") + "|" + Streams.load(id).getString("context"));
	}

	@Test
	void retriesWhileRetriesRemainWithGrowingDelay() throws Exception {
		String broken = unique("t5.broken");
		System.setProperty(broken, "1");
		Streams s = new Streams(20);
		// With two retries and an interval of 3 minutes, the test expects delays of 3 and then 6
		// minutes.
		long define = s.manualFlow(failingWhile(broken, "true"), "max_retry_times", 2, "retry_interval", 3);
		long id = s.stream(define, map("min_amount", 0));
		new DataStreamJob(id, "n", 0, false).run();
		JobInfo first = retry(id);
		assertEquals(3, Math.round((first.getStartTime() - System.currentTimeMillis()) / 60000.0));
		runNow(id, first);
		JobInfo second = retry(id);
		assertEquals(6, Math.round((second.getStartTime() - System.currentTimeMillis()) / 60000.0));
		runNow(id, second);
		// After the second retry fails no third is scheduled, and execute_count 3 counts the first
		// run plus two retries.
		assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
		assertEquals("F|3", Streams.load(id).getString("state") + "|" + Streams.load(id).getInt("execute_count"));
		assertEquals(1, Streams.rows("iscx_data_stream_log", id).length); // only the last run's
	}

	@Test
	void aResumeRefusesASourceChangedInTheRowsRead() throws Exception {
		String broken = unique("t5.broken");
		System.setProperty(broken, "1");
		// Two rows, ids 1 and 2; the first run fails on row 1 while the stream task is blocked.
		Streams s = new Streams(20, 30);
		long define = s.manualFlow(failingWhile(broken, "true"), "work_area_size", 2);
		long id = s.stream(define, map("min_amount", 0));
		new DataStreamJob(id, "n", 0, false).run();
		System.clearProperty(broken);
		try (Connection cn = Fixture.source(s.db)) {
			// modify_time is the query's ts_field, so touching row 1, which was already read,
			// changes the source inside the rows read.
			Fixture.execute(cn, "UPDATE " + s.table + " SET modify_time = CURRENT_TIMESTAMP WHERE id = 1");
		}
		// The resume detects the change and fails with a single log instead of rereading.
		new DataStreamJob(id, "n", 0, false).run();
		assertEquals("F", Streams.load(id).getString("state"));
		DynamicObject[] logs = Streams.rows("iscx_data_stream_log", id);
		assertEquals(1, logs.length);
		assertTrue(logs[0].getString("error").contains("由于源系统端的数据内容在上次执行后发生了变化"), logs[0].getString("error"));
	}

	@Test
	void aRunningStreamReportsProgressAndIsCancelled() throws Exception {
		int[] amounts = new int[40];
		// 40 rows that all pass the filter, each sleeping 100 ms, keep the job running for
		// seconds, long enough to observe progress and cancel.
		Arrays.fill(amounts, 50);
		Streams s = new Streams(amounts);
		long define = s.manualFlow("java.lang.Thread.sleep(100); true", "check_point", 1);
		final long id = s.stream(define, map("min_amount", 0));
		final DataStreamJob job = new DataStreamJob(id, "n", 0, false);
		final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		// The job runs on its own thread so this thread can poll and cancel; thrown keeps whatever
		// run() ends with.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (Throwable e) {
					thrown.set(e);
				}
			}
		});
		// Daemon, so a job that never ends cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Waits until at least two rows have completed, so progress is non-null and already
		// counting.
		await(() -> job.getRealtimeProgress() != null && job.getRealtimeProgress().getCompleted() >= 2);
		Job.Progress p = job.getRealtimeProgress();
		assertEquals(40, p.getTotal());
		assertTrue(p.getDescription().startsWith("总行数:40, 完成:"), p.getDescription());
		assertTrue(job.getJobSummary().startsWith("总行数:40, 完成:"), job.getJobSummary());
		// the check point saves the running stream's state
		await(() -> Streams.load(id).getString("context") != null);
		assertEquals("R", Streams.load(id).getString("state"));
		// The cancel is addressed by the stream id.
		JobEngine.cancel(id);
		t.join();
		// A cancelled run ends by throwing TaskCancelException out of run().
		assertTrue(thrown.get() instanceof TaskCancelException, String.valueOf(thrown.get()));
		DynamicObject r = Streams.load(id);
		assertEquals("X", r.getString("state"));
		// Fewer than 40 successes show the cancel took effect before the end.
		assertTrue(D.i(Streams.context(id).get("success")) < 40);
	}
}
