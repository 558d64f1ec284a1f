package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.resource.ResManager;

/**
 * Groups of resource types. The stored value (T_ISCX_RES_TYPE.FGROUP) is the enum name, which is
 * also the prefix of the type numbers in the group.
 */
public enum ResourceTypeGroup {
	DataModel("数据模型", "ResourceTypeGroup_0"), DataExtract("数据提取", "ResourceTypeGroup_1"),
	DataWeaver("数据编织", "ResourceTypeGroup_2"), DataMapping("数据映射", "ResourceTypeGroup_3"),
	EventModel("事件模型", "ResourceTypeGroup_4"), ValueConvert("值转换", "ResourceTypeGroup_5"),
	DataLoad("数据加载", "ResourceTypeGroup_6");

	private final String label;
	private final String key;

	ResourceTypeGroup(String label, String key) {
		this.label = label;
		this.key = key;
	}

	public String value() {
		return name();
	}

	public static ResourceTypeGroup get(String value) {
		return valueOf(value);
	}

	public String loadKDString() {
		return ResManager.loadKDString(label, key, "isc-iscx-platform-core");
	}
}
