/*
 * Builds a tree of mapping items by matching each target property with the source property of the
 * same name, recursing into STRUCT targets. Items follow the iteration order of the target map.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pairs every target property with the source property of the same name, level by level.
 */
public final class PropModelMappingProcess {
	private static final String STRUCT = "STRUCT";

	private final Map<String, PropModel> src;
	private final Map<String, PropModel> tar;

	public PropModelMappingProcess(Map<String, PropModel> src, Map<String, PropModel> tar) {
		this.src = src;
		this.tar = tar;
	}

	public List<PropModelMappingItem> handle() {
		return pair(src, tar);
	}

	private static List<PropModelMappingItem> pair(Map<String, PropModel> src, Map<String, PropModel> tar) {
		List<PropModelMappingItem> items = new ArrayList<PropModelMappingItem>(tar.size());
		for (PropModel t : tar.values()) {
			// A name with no source match gives an item whose source is null.
			PropModel s = src.get(t.getName());
			List<PropModelMappingItem> children = null;
			if (STRUCT.equals(t.getDataType())) {
				// A STRUCT target whose source is missing or not a STRUCT recurses against an
				// empty map, so all its child items have null sources; non-STRUCT targets keep
				// null children.
				Map<String, PropModel> srcChildren = s != null && STRUCT.equals(s.getDataType())
						? PropertyUtil.initPropertyMap(s.getChildren()) : Collections.<String, PropModel>emptyMap();
				children = pair(srcChildren, PropertyUtil.initPropertyMap(t.getChildren()));
			}
			items.add(new PropModelMappingItem(t, s, children));
		}
		return items;
	}
}
