package kd.isc.iscx.platform.core.res.runtime.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public final class Util {
	/**
	 * The required-fields map of a field list: a name maps to 1, a dotted name to nested maps, e.g.
	 * ["id", "entries.qty"] gives {id=1, entries={qty=1}}.
	 */
	public static Map<String, Object> initRequiresMap(List<String> fields) {
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (String field : fields) {
			if (field.indexOf('.') < 0) {
				requires.put(field, 1);
			} else {
				SQLUtil.addEntryProperty(requires, field.split("\\."));
			}
		}
		return requires;
	}

	/**
	 * One row {"field_name", "data_type", "field_label"} per field of a data model; the fields of
	 * structs and entries follow with dotted names.
	 */
	public static List<Map<String, Object>> getAllFields(long modelId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		addFields(rows, ((AbstractDataModel) ResourceUtil.getResource(modelId)).getDataType());
		return rows;
	}

	private static void addFields(List<Map<String, Object>> rows, StructSchema schema) {
		for (Field f : schema.getFields()) {
			DataType type = f.getType();
			if (type instanceof CollectionDataType) {
				type = ((CollectionDataType) type).getElementType();
			}
			if (type instanceof StructSchema) {
				addFields(rows, (StructSchema) type);
			} else {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("field_name", f.getFullName());
				row.put("data_type", f.getType().toString());
				row.put("field_label", f.getLabel());
				rows.add(row);
			}
		}
	}
}
