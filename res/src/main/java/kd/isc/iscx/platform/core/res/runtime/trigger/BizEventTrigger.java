package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * A stream started by business events of the source system: each event's data is one fiber from
 * the event node.
 */
public class BizEventTrigger extends DataStreamTrigger {
	private final Connector connector;
	private final BizEvent event;
	private final String startNodeId;

	public BizEventTrigger(Connector connector, BizEvent event, long triggerId, String startNodeId) {
		super(triggerId);
		this.connector = connector;
		this.event = event;
		this.startNodeId = startNodeId;
	}

	public Connector getConnector() {
		return connector;
	}

	public BizEvent getEventModel() {
		return event;
	}

	/**
	 * Each event's data counts as one row of the stream.
	 */
	@Override
	public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
		stream.getCounter().incTotalCount();
		AbstractDataModel model = event.getOutput();
		return new FiberTask(stream, startNodeId, model, model.getDataType().narrow(params));
	}
}
