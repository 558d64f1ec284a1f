/*
 * Converts values through a lookup table that the constructor builds from the value_mapping rows,
 * keyed by the text of src_value. cast does not use either connection; it only looks the value up,
 * returns null for null and fails for text that is not in the table.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * Converts values through a table, details {"value_mapping":[{"src_value","tar_value"}]}. Source
 * values match by their text; a value missing from the table fails, null stays null.
 */
public final class ValueMapConverter extends AbstractValueConverter {
	private final Map<String, Object> table = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	private ValueMapConverter(long id, String number, String name, ResourceType type, Map<String, Object> details) {
		super(id, number, name, type, details);
		// A later row with the same source text overwrites an earlier one.
		for (Map<String, Object> row : (List<Map<String, Object>>) details.get("value_mapping")) {
			table.put(D.s(row.get("src_value")), row.get("tar_value"));
		}
	}

	@Override
	public Object cast(ConnectionWrapper src, ConnectionWrapper tar, Object value) {
		// D.s is the same conversion applied to src_value when the table is built, so both sides
		// compare as text.
		String key = D.s(value);
		// A null key returns null before the table is consulted.
		if (key == null) {
			return null;
		}
		// containsKey is used rather than a null check on get, so a row whose tar_value is null
		// still maps to null instead of failing.
		if (!table.containsKey(key)) {
			throw new IscBizException(String.format(ResManager.loadKDString("值“%1$s”在值转换规则“%2$s”中没有对应的目标值。",
					"ValueMapConverter_0", "isc-iscx-platform-core"), key, this));
		}
		return table.get(key);
	}

	/**
	 * The ResourceType for value tables; parse passes itself as the resource type.
	 */
	public static final class ValueMapConverterParser extends ResourceType {
		public ValueMapConverterParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ValueMapConverter(id, number, name, this, details);
		}
	}
}
