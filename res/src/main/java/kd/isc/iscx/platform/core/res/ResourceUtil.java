package kd.isc.iscx.platform.core.res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.Resource;

public final class ResourceUtil {
	public static Resource getResource(long id) {
		return CacheableObjectManager.get(Resource.class, id);
	}

	/**
	 * map[k1][k2], or null when map[k1] is not a map.
	 */
	public static Object getValue(Map<String, Object> map, String k1, String k2) {
		Object v = map.get(k1);
		return v instanceof Map ? ((Map<?, ?>) v).get(k2) : null;
	}

	/**
	 * The details of a resource record with its extension applied. The extension is a diff made by
	 * calcDiff: nested maps merge key by key, a null removes the key, any other value replaces.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMergedDetails(DynamicObject res) {
		Object details = Json.toObject(D.s(res.get("details_tag")));
		Map<String, Object> merged = details == null ? new HashMap<String, Object>() : (Map<String, Object>) details;
		Object ext = Json.toObject(D.s(res.get("extensions_tag")));
		if (ext != null) {
			merge(merged, (Map<String, Object>) ext);
		}
		return merged;
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> base, Map<String, Object> ext) {
		for (Map.Entry<String, Object> e : ext.entrySet()) {
			Object v = e.getValue();
			Object old = base.get(e.getKey());
			if (v == null) {
				base.remove(e.getKey());
			} else if (v instanceof Map && old instanceof Map) {
				merge((Map<String, Object>) old, (Map<String, Object>) v);
			} else {
				base.put(e.getKey(), v);
			}
		}
	}

	/**
	 * The extension that turns original into details when merged back by getMergedDetails.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> calcDiff(Map<String, Object> details, Map<String, Object> original) {
		Map<String, Object> diff = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : details.entrySet()) {
			Object v = e.getValue();
			Object old = original.get(e.getKey());
			if (v instanceof Map && old instanceof Map) {
				Map<String, Object> d = calcDiff((Map<String, Object>) v, (Map<String, Object>) old);
				if (!d.isEmpty()) {
					diff.put(e.getKey(), d);
				}
			} else if (!Objects.equals(v, old)) {
				diff.put(e.getKey(), v);
			}
		}
		for (String key : original.keySet()) {
			if (!details.containsKey(key)) {
				diff.put(key, null);
			}
		}
		return diff;
	}

	/**
	 * The resources that the "$ref" maps anywhere in the details point to.
	 */
	public static DynamicObject[] getDepends(Map<String, Object> details) {
		Set<Long> ids = new LinkedHashSet<Long>();
		collectRefs(details, ids);
		if (ids.isEmpty()) {
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load("iscx_resource", "id,number,name", new QFilter[] { new QFilter("id", QCP.in, ids) });
	}

	private static void collectRefs(Object value, Set<Long> ids) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (D.x(map.get("$ref"))) {
				ids.add(D.l(map.get("id")));
			} else {
				collectRefs(map.values(), ids);
			}
		} else if (value instanceof Collection) {
			for (Object v : (Collection<?>) value) {
				collectRefs(v, ids);
			}
		}
	}

	/**
	 * The ids of every resource that the given one depends on, directly or not.
	 */
	public static Set<Long> findAllResourcesIds(long id) {
		Set<Long> ids = new LinkedHashSet<Long>();
		List<Long> next = D.asList(id);
		while (!next.isEmpty()) {
			DynamicObject[] resources = BusinessDataServiceHelper.load("iscx_resource", "res_depends",
					new QFilter[] { new QFilter("id", QCP.in, next) });
			next = new ArrayList<Long>();
			for (DynamicObject res : resources) {
				for (DynamicObject row : res.getDynamicObjectCollection("res_depends")) {
					long dependId = D.l(row.get("fbasedataid_id"));
					if (ids.add(dependId)) {
						next.add(dependId);
					}
				}
			}
		}
		return ids;
	}
}
