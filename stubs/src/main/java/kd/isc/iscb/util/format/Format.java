// Replacement for the base library's "#{path}" text template.
package kd.isc.iscb.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

public final class Format {
	// Even indexes hold literal text, odd indexes hold dotted paths.
	private final List<String> parts;

	private Format(List<String> parts) {
		this.parts = parts;
	}

	/** Splits "a #{x.y} b" into its literals and paths; constants are not needed by any template. */
	public static Format parse(String template, Map<String, Object> constants) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		int start;
		while ((start = template.indexOf("#{", from)) >= 0) {
			int end = template.indexOf('}', start);
			if (end < 0) {
				break;
			}
			parts.add(template.substring(from, start));
			parts.add(template.substring(start + 2, end).trim());
			from = end + 1;
		}
		parts.add(template.substring(from));
		return new Format(parts);
	}

	/** Fills the paths from the data; a missing value gives "". */
	public String translate(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i % 2 == 0) {
				sb.append(parts.get(i));
			} else {
				Object v = resolve(data, parts.get(i));
				sb.append(v == null ? "" : v);
			}
		}
		return sb.toString();
	}

	private static Object resolve(Object value, String path) {
		for (String name : path.split("\\.")) {
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(name);
			} else if (value instanceof Context) {
				value = ((Context) value).get(name);
			} else {
				return null;
			}
		}
		return value;
	}
}
