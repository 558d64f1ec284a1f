/*
 * Keeps a node's completed and omitted counts and elapsed milliseconds in atomic fields, so fibers
 * on different threads update them without a lock, starting from the constructor's values.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The counts of one node of a stream; updated by concurrent fibers.
 */
public class NodeCounter {
	private final AtomicInteger completed;
	private final AtomicInteger ommited;
	private final AtomicLong elapsed;

	public NodeCounter(int completed, int ommited, long elapsed) {
		this.completed = new AtomicInteger(completed);
		this.ommited = new AtomicInteger(ommited);
		this.elapsed = new AtomicLong(elapsed);
	}

	/**
	 * Adds milliseconds spent at the node.
	 */
	public void add(long elapsed) {
		// Concurrent adds are not lost: fibers adding 5 and 7 at once raise the total by 12.
		this.elapsed.addAndGet(elapsed);
	}

	public void incCompletedCount() {
		completed.incrementAndGet();
	}

	public void incOmmitedCount() {
		ommited.incrementAndGet();
	}

	public long getTimeElapsed() {
		return elapsed.get();
	}

	public int getCompletedCount() {
		return completed.get();
	}

	public int getOmmitedCount() {
		return ommited.get();
	}
}
