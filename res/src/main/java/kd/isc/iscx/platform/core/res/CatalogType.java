package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.resource.ResManager;

/**
 * Catalog kinds. The first segment of a catalog's long number names one of them in lower case.
 */
public enum CatalogType {
	Module("业务资源", "CatalogType_0"), Solution("业务方案", "CatalogType_1"), Common("公共资源", "CatalogType_2");

	private final String label;
	private final String key;

	CatalogType(String label, String key) {
		this.label = label;
		this.key = key;
	}

	public String label() {
		return ResManager.loadKDString(label, key, "isc-iscx-platform-core");
	}
}
