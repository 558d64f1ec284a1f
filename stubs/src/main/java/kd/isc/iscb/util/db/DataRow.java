// Replacement for the base library's result row: values by index or by case-insensitive column name.
package kd.isc.iscb.util.db;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataRow extends AbstractMap<String, Object> {
	private final String[] names;
	private final Object[] values;

	DataRow(String[] names, Object[] values) {
		this.names = names;
		this.values = values;
	}

	public Object getValue(int index) {
		return values[index];
	}

	@Override
	public Object get(Object name) {
		int i = indexOf(name);
		return i < 0 ? null : values[i];
	}

	@Override
	public boolean containsKey(Object name) {
		return indexOf(name) >= 0;
	}

	private int indexOf(Object name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(String.valueOf(name))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				return new Iterator<Map.Entry<String, Object>>() {
					private int i;

					@Override
					public boolean hasNext() {
						return i < names.length;
					}

					@Override
					public Map.Entry<String, Object> next() {
						if (i >= names.length) {
							throw new NoSuchElementException();
						}
						Map.Entry<String, Object> e = new SimpleImmutableEntry<String, Object>(names[i], values[i]);
						i++;
						return e;
					}
				};
			}

			@Override
			public int size() {
				return names.length;
			}
		};
	}
}
