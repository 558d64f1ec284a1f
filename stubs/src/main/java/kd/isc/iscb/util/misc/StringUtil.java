// Replacement for the base library's string helper.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class StringUtil {
	/** The messages of an error and its causes, outermost first, e.g. "a; b". */
	public static String getCascadeMessage(Throwable e) {
		Set<String> messages = new LinkedHashSet<String>();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			messages.add(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		return join(messages, "; ");
	}

	/** The text of s cut to at most max characters; null stays null. */
	public static String trim(Object s, int max) {
		if (s == null) {
			return null;
		}
		String str = s.toString();
		return str.length() > max ? str.substring(0, max) : str;
	}

	public static String join(Collection<?> values) {
		return join(values, ",");
	}

	public static String join(Object[] values) {
		return join(Arrays.asList(values), ",");
	}

	private static String join(Collection<?> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(v);
		}
		return sb.toString();
	}

	public static String toString(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
