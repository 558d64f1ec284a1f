/*
 * Base for event resources that start a data flow. Subclasses supply metadata, the parameter and
 * output models, whether they pull data, and a trigger bound to a connector and start node.
 */
package kd.isc.iscx.platform.core.res.meta.event;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;

public abstract class AbstractEventModel extends Resource {

	protected AbstractEventModel(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);
	}

	/**
	 * Final, so every event declares its source connector under the "$src" key in its own scope; a
	 * new SystemInfo is built on each call.
	 */
	public final SystemInfo getSystemInfo() {
		return new SystemInfo("$src", getScopeName(), ResManager
				.loadKDString("来源系统", "AbstractEventModel_0", "isc-iscx-platform-core", new Object[0]));
	}

	public abstract Map<String, Object> getMetaData();

	public abstract AbstractDataModel getParams();

	public abstract AbstractDataModel getOutput();

	public abstract boolean isDataPulling();

	/**
	 * The flow trigger id and the start node id tie the trigger to its place in the flow.
	 */
	public abstract DataStreamTrigger createTrigger(Connector connector, long data_flow_trigger_id, String startNodeId);
}
