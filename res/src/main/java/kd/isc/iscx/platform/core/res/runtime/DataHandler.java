package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A resource that handles the data of a fiber at one node of a data flow.
 */
public interface DataHandler {
	AbstractDataModel getInput();

	AbstractDataModel getOutput();

	/**
	 * Sets the node's application; connectors maps each slot of requiredConnectors to the
	 * connector that the flow's trigger gives it (null when none).
	 */
	void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode);

	/**
	 * True when the fiber ends at this node and the node starts fibers of its own.
	 */
	boolean isFiberTerminal();

	List<SystemInfo> requiredConnectors();
}
