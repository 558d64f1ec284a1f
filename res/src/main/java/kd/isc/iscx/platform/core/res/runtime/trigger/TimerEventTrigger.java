package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

/**
 * A stream of a timer event starts like a manual one: it reads the event's query with the given params.
 * While the trigger is enabled, a stream is also started at each fire time of the event's schedule, a
 * Quartz cron expression with seconds first (e.g. "0 0/5 * * * ?").
 */
public class TimerEventTrigger extends ManualEventTrigger {
	private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
	/** The run of each enabled trigger in this JVM. */
	private static final Map<Long, Run> RUNS = new ConcurrentHashMap<Long, Run>();

	private final String schedule;

	public TimerEventTrigger(Connector connector, TimerEvent event, long triggerId, String startNodeId) {
		super(connector, event.getQuery(), triggerId, startNodeId);
		this.schedule = event.getSchedule();
	}

	/**
	 * Enabling again replaces the trigger's run, so one run is left.
	 */
	@Override
	public void enable() {
		Run run = new Run(getTriggerId(), ExecutionTime.forCron(PARSER.parse(schedule)));
		super.enable();
		RUNS.put(getTriggerId(), run);
		run.submit();
	}

	@Override
	public void disable() {
		super.disable();
		RUNS.remove(getTriggerId());
	}

	private static final class Run implements Task {
		private final long triggerId;
		private final ExecutionTime times;

		Run(long triggerId, ExecutionTime times) {
			this.triggerId = triggerId;
			this.times = times;
		}

		@Override
		public String getId() {
			return "timer-" + triggerId;
		}

		/**
		 * Stops once its trigger is disabled or enabled again. The next run is scheduled before the
		 * start, so a start that fails (e.g. refused by the licence) or takes long does not move it.
		 */
		@Override
		public void run() {
			if (RUNS.get(triggerId) != this) {
				return;
			}
			submit();
			DataFlowHelper.start(triggerId);
		}

		/**
		 * Runs at the next fire time. The delay is rounded up to whole seconds, so a run never comes
		 * before its fire time and then finds that same fire time again.
		 */
		void submit() {
			ZonedDateTime now = ZonedDateTime.now();
			Optional<ZonedDateTime> next = times.nextExecution(now);
			if (next.isPresent()) {
				long millis = Duration.between(now, next.get()).toMillis();
				ScheduleManager.submit(this, (int) ((millis + 999) / 1000));
			}
		}
	}
}
