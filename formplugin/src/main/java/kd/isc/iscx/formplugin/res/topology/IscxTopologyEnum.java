package kd.isc.iscx.formplugin.res.topology;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * Captions of the topology view.
 */
public enum IscxTopologyEnum {
	TOPOLOGY(new MultiLangEnumBridge("资源拓扑", "IscxTopologyEnum_0", "isc-iscx-platform-formplugin"));

	private final MultiLangEnumBridge label;

	IscxTopologyEnum(MultiLangEnumBridge label) {
		this.label = label;
	}

	/**
	 * The tab caption of a resource's topology, e.g. "资源拓扑 - 数据查询（123）".
	 */
	public static String buildName(long id, String type) {
		return TOPOLOGY.label.loadKDString() + " - " + ResourceType.get(type).getName() + "（" + id + "）";
	}
}
