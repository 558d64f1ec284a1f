/*
 * An event started by hand that pulls data through a query resource. The query is found from the
 * "data_provider" id in the details, and its input and output models serve as the event's
 * parameters and output. Each createTrigger call builds a new ManualEventTrigger.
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
import kd.isc.iscx.platform.core.res.runtime.trigger.ManualEventTrigger;

public final class ManualEvent extends AbstractEventModel {
	private AbstractDataQuery query;

	private ManualEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// The id resource must be an AbstractDataQuery, or the cast below throws
		// ClassCastException; a missing "data_provider" map throws NullPointerException.
		Map<String, Object> data_provider = (Map<String, Object>) details.get("data_provider");
		this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class,
				D.l(data_provider.get("id")));
	}

	public AbstractDataQuery getQuery() {
		return this.query;
	}

	/**
	 * Parameters are the query's input model, so changing the query changes what the event asks
	 * for.
	 */
	@Override
	public AbstractDataModel getParams() {
		return this.query.getInput();
	}

	@Override
	public AbstractDataModel getOutput() {
		return this.query.getOutput();
	}

	public boolean isDataPulling() {
		return true;
	}

	public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId) {
		return new ManualEventTrigger(connector, this, data_flow_trigger_id, startNodeId);
	}

	/**
	 * This event has no extra metadata.
	 */
	public Map<String, Object> getMetaData() {
		return Collections.emptyMap();
	}

	public static final class ManualEventParser extends ResourceType {
		public ManualEventParser(String number, String formId) {
			super(number, formId);
		}

		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ManualEvent(id, number, name, this, details);
		}
	}
}
