package kd.isc.iscx.platform.core.res.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A data flow trigger record, read fresh on every get.
 */
public final class DataFlowTrigger {
	private final DynamicObject trigger;

	private DataFlowTrigger(DynamicObject trigger) {
		this.trigger = trigger;
	}

	public static DataFlowTrigger get(long id) {
		return new DataFlowTrigger(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger"));
	}

	public long getId() {
		return trigger.getLong("id");
	}

	public boolean isEnabled() {
		return trigger.getBoolean("enable");
	}

	public String getEventType() {
		return trigger.getString("event_type");
	}

	/**
	 * The id of the define published by the last save, 0 when none.
	 */
	public long getDataFlowId() {
		return trigger.getLong("data_flow_def");
	}

	public long getJobMutex() {
		return trigger.getLong("job_mutex");
	}
}
