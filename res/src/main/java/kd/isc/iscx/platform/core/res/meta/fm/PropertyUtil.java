/*
 * Indexes properties by name in list order; a repeated name replaces the earlier value but keeps
 * the first position.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyUtil {
	/**
	 * The properties by name, in the given order.
	 */
	public static Map<String, PropModel> initPropertyMap(List<PropModel> props) {
		Map<String, PropModel> map = new LinkedHashMap<String, PropModel>();
		for (PropModel p : props) {
			map.put(p.getName(), p);
		}
		return map;
	}
}
