// Replacement for the base library's background job.
package kd.isc.iscb.platform.core.job;

/** A job is kept as getFactory()'s class, getTitle() and getParam(), and rebuilt by that factory to run. */
public interface Job extends Runnable {
	String getTitle();

	String getParam();

	boolean isLightTask();

	JobFactory getFactory();

	long getOwnerId();

	/** Jobs sharing a non-zero mutex never run at the same time. */
	long getMutex();

	Progress getRealtimeProgress();

	final class Progress {
		private final int total;
		private final int completed;
		private final String description;

		public Progress(int total, int completed, String description) {
			this.total = total;
			this.completed = completed;
			this.description = description;
		}

		public int getTotal() {
			return total;
		}

		public int getCompleted() {
			return completed;
		}

		public String getDescription() {
			return description;
		}
	}
}
