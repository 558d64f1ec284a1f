package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

/**
 * Like a manual trigger, and while enabled it starts a stream every period; the event's schedule
 * is the period in seconds.
 */
public class TimerEventTrigger extends ManualEventTrigger {
	/** The repeating run of each enabled trigger in this JVM. */
	private static final Map<Long, Task> RUNS = new ConcurrentHashMap<Long, Task>();

	private final int period;

	public TimerEventTrigger(Connector connector, TimerEvent event, long triggerId, String startNodeId) {
		super(connector, event.getQuery(), triggerId, startNodeId);
		this.period = Math.max(1, D.i(event.getSchedule()));
	}

	@Override
	public void enable() {
		super.enable();
		Task run = new Run(getTriggerId(), period);
		if (RUNS.putIfAbsent(getTriggerId(), run) == null) {
			ScheduleManager.submit(run, period);
		}
	}

	@Override
	public void disable() {
		super.disable();
		RUNS.remove(getTriggerId());
	}

	private static final class Run implements Task {
		private final long triggerId;
		private final int period;

		Run(long triggerId, int period) {
			this.triggerId = triggerId;
			this.period = period;
		}

		@Override
		public String getId() {
			return "timer-" + triggerId;
		}

		/**
		 * Stops once its trigger is disabled (or enabled again with a new run).
		 */
		@Override
		public void run() {
			if (RUNS.get(triggerId) != this) {
				return;
			}
			try {
				DataFlowHelper.start(triggerId);
			} finally {
				ScheduleManager.submit(this, period);
			}
		}
	}
}
