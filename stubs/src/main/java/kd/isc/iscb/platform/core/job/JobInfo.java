// Replacement for the base library's record of a waiting or running job.
package kd.isc.iscb.platform.core.job;

import kd.bos.context.RequestContext;

public class JobInfo {
	private final long id;
	private final String title;
	private final long ownerId;
	final Class<? extends JobFactory> factory;
	final String param;
	final long mutex;
	/** The context the job runs in. */
	final RequestContext context;
	volatile long at;
	volatile boolean running;

	JobInfo(long id, Job job, long at, RequestContext context) {
		this.id = id;
		this.factory = job.getFactory().getClass();
		this.title = job.getTitle();
		this.param = job.getParam();
		this.ownerId = job.getOwnerId();
		this.mutex = job.getMutex();
		this.at = at;
		this.context = context;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getOwnerId() {
		return ownerId;
	}

	/** When a waiting job is due (ms since the epoch; 0: at once). */
	public long getStartTime() {
		return at;
	}

	public boolean isRunning() {
		return running;
	}
}
