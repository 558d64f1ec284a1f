// Replacement for the base library's cancel signals of running tasks.
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.TaskCancelException;

/** A task id is registered by the threads working for it; a cancel reaches them until the last one leaves. */
public final class SignalManager {
	private static final ThreadLocal<List<String>> TASKS = ThreadLocal.withInitial(ArrayList::new);
	/** task id => number of registrations */
	private static final Map<String, Integer> REGISTERED = new HashMap<>();
	private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

	public static synchronized void registerTask(String taskId) {
		TASKS.get().add(taskId);
		REGISTERED.merge(taskId, 1, Integer::sum);
	}

	public static synchronized void unregisterTask(String taskId) {
		if (TASKS.get().remove(taskId) && REGISTERED.merge(taskId, -1, Integer::sum) == 0) {
			REGISTERED.remove(taskId);
			CANCELLED.remove(taskId);
		}
	}

	/** A cancel for a task that no thread has registered is dropped. */
	public static synchronized void cancel(String taskId) {
		if (REGISTERED.containsKey(taskId)) {
			CANCELLED.add(taskId);
		}
	}

	public static List<String> currentTasks() {
		return new ArrayList<>(TASKS.get());
	}

	/** A pool thread working for the given tasks (taken from currentTasks() of the thread that started it). */
	public static void registerOnSubTaskBegin(List<String> taskIds) {
		for (String id : taskIds) {
			registerTask(id);
		}
	}

	public static void unregisterOnSubTaskEnd() {
		for (String id : currentTasks()) {
			unregisterTask(id);
		}
	}

	public static void checkCancelSignal() {
		for (String id : TASKS.get()) {
			if (CANCELLED.contains(id)) {
				throw new TaskCancelException("Task " + id + " is cancelled.");
			}
		}
	}
}
