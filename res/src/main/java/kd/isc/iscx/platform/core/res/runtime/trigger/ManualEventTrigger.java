/*
 * Builds the first task of a hand-started stream: a StreamTask that runs the query on the
 * trigger's connector with the params as given.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

/**
 * A stream started by hand reads the event's query with the given params; each row starts a
 * fiber at the event node.
 */
public class ManualEventTrigger extends DataStreamTrigger {
	private final Connector connector;
	private final AbstractDataQuery query;
	private final String startNodeId;

	public ManualEventTrigger(Connector connector, ManualEvent event, long triggerId, String startNodeId) {
		this(connector, event.getQuery(), triggerId, startNodeId);
	}

	/**
	 * Protected so a subclass can pass a query it has taken from its own event, as
	 * TimerEventTrigger does.
	 */
	protected ManualEventTrigger(Connector connector, AbstractDataQuery query, long triggerId, String startNodeId) {
		super(triggerId);
		this.connector = connector;
		this.query = query;
		this.startNodeId = startNodeId;
	}

	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		// Unlike BizEventTrigger, the total count is not raised here; the params go to the query
		// unchanged.
		return new StreamTask(stream, startNodeId, query, connector, params);
	}
}
