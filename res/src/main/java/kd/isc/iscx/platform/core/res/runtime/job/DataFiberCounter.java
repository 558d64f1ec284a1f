/*
 * Thread-safe tallies of a stream's data fibers: total, completed, terminated and omitted. Each
 * tally is an `AtomicInteger`, so increments from concurrent fibers are not lost. `DataStream`
 * supplies the starting values, either zeros for a new stream or values restored from its saved
 * context.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;

public class DataFiberCounter {
	private AtomicInteger total_count;
	private AtomicInteger completed_count;
	private AtomicInteger ommitted_count;
	private AtomicInteger terminated_count;

	/**
	 * The parameter order differs from the field order: `success_count` seeds `completed_count`,
	 * and `terminated` comes before `ommitted`.
	 */
	DataFiberCounter(int total_count, int success_count, int terminated_count, int ommitted_count) {
		this.total_count = new AtomicInteger(total_count);
		this.completed_count = new AtomicInteger(success_count);
		this.terminated_count = new AtomicInteger(terminated_count);
		this.ommitted_count = new AtomicInteger(ommitted_count);
	}

	public void incTotalCount() {
		total_count.incrementAndGet();
	}

	public void incCompletedCount() {
		completed_count.incrementAndGet();
	}

	public void incTerminatedCount() {
		terminated_count.incrementAndGet();
	}

	public void incOmmittedCount() {
		ommitted_count.incrementAndGet();
	}

	public int getTerminatedCount() {
		return terminated_count.get();
	}

	public int getOmmittedCount() {
		return ommitted_count.get();
	}

	public int getTotalCount() {
		return total_count.get();
	}

	public int getCompletedCount() {
		return completed_count.get();
	}

	public void incTotalCount(int step) {
		total_count.addAndGet(step);
	}
}
