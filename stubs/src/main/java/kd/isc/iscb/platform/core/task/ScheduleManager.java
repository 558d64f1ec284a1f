// Replacement for the base library's task scheduler.
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ScheduleManager {
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "schedule");
		t.setDaemon(true);
		return t;
	});

	/** Runs the task once after the delay; a task that should repeat submits itself again. */
	public static void submit(Task task, int seconds) {
		TIMER.schedule(task, seconds, TimeUnit.SECONDS);
	}
}
