package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * The data type of a data model, built from its details: {"fields":[{"name", "label",
 * "data_type", "is_pk", "is_list", "fields" (STRUCT), "ref":{"id"} (REF)}]}.
 */
public class StructSchema extends DataType {
	private final List<Field> fields = new ArrayList<Field>();
	private final Map<String, Field> fieldMap = new HashMap<String, Field>();

	@SuppressWarnings("unchecked")
	public StructSchema(Map<String, Object> details) {
		this((List<Map<String, Object>>) details.get("fields"), "");
	}

	private StructSchema(List<Map<String, Object>> list, String prefix) {
		if (list != null) {
			for (Map<String, Object> item : list) {
				String name = D.s(item.get("name"));
				Field f = new Field(name, D.s(item.get("label")), createType(item, prefix + name), D.x(item.get("is_pk")), prefix + name);
				fields.add(f);
				fieldMap.put(name, f);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static DataType createType(Map<String, Object> item, String fullName) {
		String typeName = D.s(item.get("data_type"));
		DataType type;
		if ("STRUCT".equalsIgnoreCase(typeName)) {
			type = new StructSchema((List<Map<String, Object>>) item.get("fields"), fullName + ".");
		} else if ("REF".equalsIgnoreCase(typeName)) {
			type = new RefSchema(D.l(ResourceUtil.getValue(item, "ref", "id")));
		} else if ((type = DataTypes.get(typeName)) == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）的数据类型（%2$s）不支持。",
					"StructSchema_0", "isc-iscx-platform-core"), fullName, typeName));
		}
		return D.x(item.get("is_list")) ? new CollectionDataType(type) : type;
	}

	public int fieldCount() {
		return fields.size();
	}

	public Field getField(int index) {
		return fields.get(index);
	}

	public Field getField(String name) {
		return fieldMap.get(name);
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public List<Field> getPrimaryKeyFields() {
		List<Field> keys = new ArrayList<Field>(2);
		for (Field f : fields) {
			if (f.isPrimaryKey()) {
				keys.add(f);
			}
		}
		return keys;
	}

	/**
	 * Finds a field by a dotted path through struct, list and reference fields, e.g. "entries.qty";
	 * null when there is none.
	 */
	public Field findField(String path) {
		StructSchema schema = this;
		Field f = null;
		for (String name : path.split("\\.")) {
			if (schema == null || (f = schema.getField(name)) == null) {
				return null;
			}
			schema = structOf(f.getType());
		}
		return f;
	}

	/**
	 * The struct a field's type holds (the element type for lists, the referenced model for
	 * references), or null for a primitive type.
	 */
	private static StructSchema structOf(DataType type) {
		if (type instanceof CollectionDataType) {
			type = ((CollectionDataType) type).getElementType();
		}
		if (type instanceof RefSchema) {
			return ((RefSchema) type).getEntity();
		}
		return type instanceof StructSchema ? (StructSchema) type : null;
	}

	/**
	 * A new map holding the schema's fields that the given map has, each narrowed to its type.
	 */
	@Override
	public Map<String, Object> narrow(Object value) {
		if (value == null) {
			return null;
		}
		Map<?, ?> map = (Map<?, ?>) value;
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Field f : fields) {
			Object v = map.get(f.getName());
			if (v != null || map.containsKey(f.getName())) {
				result.put(f.getName(), f.narrow(v));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "STRUCT";
	}
}
