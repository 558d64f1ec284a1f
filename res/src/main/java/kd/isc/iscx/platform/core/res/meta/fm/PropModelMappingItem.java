package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.List;

/**
 * A target property with the source property of the same name (null when there is none) and, for
 * a STRUCT target, the items of its children.
 */
public final class PropModelMappingItem {
	private final PropModel tar;
	private final PropModel src;
	private final List<PropModelMappingItem> children;

	PropModelMappingItem(PropModel tar, PropModel src, List<PropModelMappingItem> children) {
		this.tar = tar;
		this.src = src;
		this.children = children;
	}

	public PropModel getTarPropModel() {
		return tar;
	}

	public PropModel getSrcPropModel() {
		return src;
	}

	/**
	 * Null unless the target is a STRUCT.
	 */
	public List<PropModelMappingItem> getChildMappingItems() {
		return children;
	}
}
