package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a mapped value at a dotted target path, e.g. "customer.number" or "entries.qty". An array
 * goes element by element into the rows of the entry on its path. A scalar goes into row "index"
 * of an entry, so a target column mapped several times fills rows 0, 1, ... in turn.
 */
public final class PropertyAssemblerX {
	private final String column;
	private final String[] path;
	private final int index;

	public PropertyAssemblerX(String tarColumn, int index) {
		this.column = tarColumn;
		this.path = tarColumn.split("\\.");
		this.index = index;
	}

	public void set(Map<String, Object> tar, Object value) {
		set(tar, 0, index, value);
	}

	@SuppressWarnings("unchecked")
	private void set(Map<String, Object> tar, int from, int row, Object value) {
		String name = path[from];
		if (from == path.length - 1) {
			tar.put(name, value);
			return;
		}
		Object child = tar.get(name);
		if (child instanceof List || value instanceof Object[] || row > 0) {
			List<Object> rows = toRows(tar, name, child);
			if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				for (int i = 0; i < values.length; i++) {
					set(row(rows, i), from + 1, 0, values[i]);
				}
			} else {
				set(row(rows, row), from + 1, 0, value);
			}
		} else {
			Map<String, Object> map = (Map<String, Object>) child;
			if (map == null) {
				tar.put(name, map = new LinkedHashMap<String, Object>());
			}
			set(map, from + 1, row, value);
		}
	}

	/**
	 * The entry rows held under name; a single row already there becomes the first row.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> toRows(Map<String, Object> tar, String name, Object child) {
		if (child instanceof List) {
			return (List<Object>) child;
		}
		List<Object> rows = new ArrayList<Object>();
		if (child != null) {
			rows.add(child);
		}
		tar.put(name, rows);
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(List<Object> rows, int i) {
		while (rows.size() <= i) {
			rows.add(new LinkedHashMap<String, Object>());
		}
		return (Map<String, Object>) rows.get(i);
	}

	@Override
	public String toString() {
		return index > 0 ? column + "[" + index + "]" : column;
	}
}
