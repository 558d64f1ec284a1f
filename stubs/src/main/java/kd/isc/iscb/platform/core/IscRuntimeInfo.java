// Replacement for the base library's runtime counters.
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

public final class IscRuntimeInfo {
	private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();
	private final AtomicLong streams = new AtomicLong();
	private final AtomicLong executed = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	private final AtomicLong fibers = new AtomicLong();
	private final AtomicLong fibersCompleted = new AtomicLong();

	public static IscRuntimeInfo get() {
		return INSTANCE;
	}

	public void incDataFlowStreamCount() {
		streams.incrementAndGet();
	}

	public void incDataFlowExecuteTotalCount() {
		executed.incrementAndGet();
	}

	public void incDataFlowExecuteFailedCount() {
		failed.incrementAndGet();
	}

	public void incDataFlowFiberCount() {
		fibers.incrementAndGet();
	}

	public void incDataFlowFiberCompleteCount() {
		fibersCompleted.incrementAndGet();
	}
}
