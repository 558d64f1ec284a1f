// Stand-in for the host platform's string helper.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
