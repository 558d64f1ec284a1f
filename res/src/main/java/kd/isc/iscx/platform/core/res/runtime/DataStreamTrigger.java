package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * How the event model of a published flow starts its data streams.
 */
public abstract class DataStreamTrigger {
	private final long triggerId;

	protected DataStreamTrigger(long triggerId) {
		this.triggerId = triggerId;
	}

	public final long getTriggerId() {
		return triggerId;
	}

	public void enable() {
		setEnabled(true);
	}

	public void disable() {
		setEnabled(false);
	}

	private void setEnabled(boolean enabled) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
		trigger.set("enable", enabled);
		SaveServiceHelper.save(new DynamicObject[] { trigger });
	}

	/**
	 * The task that a new stream starts with, for one set of params.
	 */
	public abstract DataTask createFirstTask(DataStream stream, Map<String, Object> params);
}
