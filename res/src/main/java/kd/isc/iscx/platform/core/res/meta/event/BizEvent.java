/*
 * Describes an event model fired by the business events of a source-system entity, read from
 * details in the constructor. The params and the output are the same referenced data model,
 * metadata is always empty, and isDataPulling is false because the data arrives with the event.
 * createTrigger hands this model to a new BizEventTrigger, together with the connector, the data
 * flow trigger id and the start node.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;

/**
 * Event raised by the business events of an entity in the source system, details
 * {"entity_number", "events":[...], "select_fields":[...], "data_model":{"id"}}. The event data
 * comes with the event, so nothing is pulled.
 */
public final class BizEvent extends AbstractEventModel {
	private final String entityNumber;
	private final List<String> events;
	private final List<String> selectFields;
	private final AbstractDataModel dataModel;

	@SuppressWarnings("unchecked")
	private BizEvent(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.entityNumber = D.s(details.get("entity_number"));
		// events and select_fields are cast without checking their elements and stay null when the
		// key is absent.
		this.events = (List<String>) details.get("events");
		this.selectFields = (List<String>) details.get("select_fields");
		// Resolved at construction from data_model.id, so the model is loaded before any trigger
		// is built.
		this.dataModel = (AbstractDataModel) ResourceUtil.getResource(D.l(ResourceUtil.getValue(details, "data_model", "id")));
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public List<String> getEvents() {
		return events;
	}

	/**
	 * Field names to send with the event; dotted names reach into entries.
	 */
	public List<String> getSelectFields() {
		return selectFields;
	}

	@Override
	public Map<String, Object> getMetaData() {
		// Always an empty map.
		return Collections.emptyMap();
	}

	@Override
	public AbstractDataModel getParams() {
		// The same model is returned as both params and output, since the event payload is the
		// data the flow receives.
		return dataModel;
	}

	@Override
	public AbstractDataModel getOutput() {
		return dataModel;
	}

	@Override
	public boolean isDataPulling() {
		return false;
	}

	@Override
	public DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId) {
		// Each call builds a new trigger; startNodeId names the flow node that the event enters.
		return new BizEventTrigger(connector, this, data_flow_trigger_id, startNodeId);
	}

	/**
	 * The ResourceType for business events; parse passes itself as the resource type.
	 */
	public static final class BizEventParser extends ResourceType {
		public BizEventParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new BizEvent(id, number, name, this, details);
		}
	}
}
