package kd.isc.iscx.platform.core.res.runtime.trigger;

import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * A stream of a timer event starts like a manual one: it reads the event's query with the given params.
 */
public class TimerEventTrigger extends ManualEventTrigger {
	public TimerEventTrigger(Connector connector, TimerEvent event, long triggerId, String startNodeId) {
		super(connector, event.getQuery(), triggerId, startNodeId);
	}
}
