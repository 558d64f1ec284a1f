// Replacement for the base library's data copy runner: only its pool for data stream sub-tasks.
package kd.isc.iscb.platform.core.dc.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.isc.iscb.platform.core.task.Task;

public final class DataCopyRunner {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "data-stream-task");
		t.setDaemon(true);
		return t;
	});

	public static void submitDataStreamTask(Task task) {
		POOL.execute(task);
	}
}
