// Replacement for the base library's background task.
package kd.isc.iscb.platform.core.task;

public interface Task extends Runnable {
	String getId();
}
