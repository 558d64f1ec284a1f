/*
 * An event started by a schedule that pulls data through a query resource. The constructor
 * resolves the query from the "data_provider" id and keeps the schedule string. Parameters and
 * output come from the query's models, and createTrigger builds a TimerEventTrigger bound to this
 * event. Its parser marks the type as extensible.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.TimerEventTrigger;

public class TimerEvent extends AbstractEventModel {
	private AbstractDataQuery query;
	private String schedule;

	/**
	 * Protected rather than private, which leaves room for subclasses to reuse the query and
	 * schedule setup.
	 */
	protected TimerEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		Map<String, Object> data_provider = (Map<String, Object>) details.get("data_provider");
		query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class,
				D.l(data_provider.get("id")));

		// The schedule is stored as given; nothing here checks its format.
		this.schedule = D.s(details.get("schedule"));
	}

	public AbstractDataQuery getQuery() {
		return query;
	}

	public String getSchedule() {
		return schedule;
	}

	@Override
	public Map<String, Object> getMetaData() {
		return Collections.emptyMap();
	}

	@Override
	public AbstractDataModel getParams() {
		return query.getInput();
	}

	@Override
	public AbstractDataModel getOutput() {
		return query.getOutput();
	}

	@Override
	public boolean isDataPulling() {
		return true;
	}

	/**
	 * A new trigger is made on each call, carrying the connector, this event, and the flow trigger
	 * and start node ids.
	 */
	@Override
	public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId) {
		return new TimerEventTrigger(connector, this, data_flow_trigger_id, startNodeId);
	}

	public static final class TimerEventParser extends ResourceType {
		public TimerEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new TimerEvent(id, number, name, this, details);
		}

		/**
		 * Unlike ManualEventParser, which keeps the inherited default, this parser reports the
		 * type as extensible.
		 */
		@Override
		public boolean isExtensible() {
			return true;
		}
	}
}
