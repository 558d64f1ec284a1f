// Replacement for the base library's collection helper.
package kd.isc.iscb.platform.core.util;

import java.util.Collection;

public final class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
