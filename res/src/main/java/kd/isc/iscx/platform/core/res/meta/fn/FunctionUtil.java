/*
 * Puts a FunctionWrapper into ctx for each entry of the "depends" list, keyed by alias and holding
 * the referenced function id and connector.
 */
package kd.isc.iscx.platform.core.res.meta.fn;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public final class FunctionUtil {
	@SuppressWarnings("unchecked")
	public static void appendDepends(Map<String, Object> ctx, Map<String, Object> details) {
		// A missing "depends" list or function_ref throws NullPointerException.
		for (Map<String, Object> item : (List<Map<String, Object>>) details.get("depends")) {
			Map<String, Object> function_ref = (Map<String, Object>) item.get("function_ref");
			String function_alias = D.s(item.get("function_alias"));
			String connector = D.s(item.get("connector"));
			FunctionWrapper wrapper = new FunctionWrapper(D.l(function_ref.get("id")), function_alias, connector);
			// A repeated alias replaces the earlier wrapper.
			ctx.put(function_alias, wrapper);
		}
	}
}
