/*
 * Concrete query resource that prepares its query configuration once, at construction: the
 * required-field tree, the sort order and the filter list. invoke chooses a path by the output
 * model's kind. Tables and views go through DatabaseQuery, using the table name or the wrapped
 * view SQL. Entities go through EntityQuery, using the model number. Both paths read the prepared
 * configuration through the package-level getters. A missing or empty sort or filter list becomes
 * an immutable empty list.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class DataQuery extends AbstractDataQuery {

	public static class DataQueryParser extends ResourceType {
		public DataQueryParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataQuery(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	private void clear() {
		this.requires.clear();
		this.orderBy.clear();
		this.filters.clear();
	}

	/**
	 * Tree of required fields: a leaf maps a field name to 1, and a nested map stands for a
	 * sub-structure or a referenced entity.
	 */
	private Map<String, Object> requires;
	private List<Pair<String, String>> orderBy;
	private List<Map<String, Object>> filters;

	private DataQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		createRequiredFieldsMap((List<Map<String, Object>>) details.get("result_fields"));
		createOrderBy((List<Map<String, Object>>) details.get("order_by_fields"));
		createFilters((List<Map<String, Object>>) details.get("filters"));
	}

	@SuppressWarnings("unchecked")
	private void createFilters(List<Map<String, Object>> list) {
		if (list == null || list.isEmpty()) {
			this.filters = Collections.emptyList();
		} else {
			// The list itself is copied, but the filter maps inside are shared with the details
			// and rewritten in place by compileFilterValue.
			this.filters = new ArrayList<Map<String, Object>>(list);
			for (Map<String, Object> i : this.filters) {
				compileFilterValue(i);
			}
		}
	}

	private void compileFilterValue(Map<String, Object> i) {
		// A fixed value in square brackets is parsed as JSON, for example "[1,2]". A value wrapped
		// in "<%" and "%>" is compiled as a script from the inner text. Any other string is left
		// unchanged.
		String s = D.s(i.get("filter_value_fixed"));
		if (s != null) {
			if (s.startsWith("[") && s.endsWith("]")) {
				i.put("filter_value_fixed", Script.parseJson(s));
			} else if (s.startsWith("<%") && s.endsWith("%>")) {
				i.put("filter_value_fixed", Script.compile(s.substring(2, s.length() - 2)));
			}
		}
	}

	private void createOrderBy(List<Map<String, Object>> list) {
		if (list == null || list.isEmpty()) {
			this.orderBy = Collections.emptyList();
		} else {
			List<Pair<String, String>> orderBy = this.orderBy = new ArrayList<Pair<String, String>>(list.size());
			for (Map<String, Object> i : list) {
				// Each entry becomes a pair of sort field and sort mode, kept in the configured
				// order.
				orderBy.add(new Pair<String, String>(D.s(i.get("sort_field")), D.s(i.get("sort_mode"))));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void createRequiredFieldsMap(List<Map<String, Object>> result_fields) {
		if (result_fields == null || result_fields.isEmpty()) {
			// With no explicit result fields, every field of the output schema is required,
			// including nested ones.
			this.requires = createRequiredFieldsMap(getOutput().getDataType());
		} else {
			Map<String, Object> requires = new TreeMap<String, Object>();
			for (Map<String, Object> i : result_fields) {
				String s = D.s(i.get("field_name"));
				if (s != null) {
					// A plain name becomes a leaf. A dotted path such as "entry.qty" is split on
					// dots and added as nested entry properties. The TreeMap keeps the names
					// sorted.
					if (s.indexOf('.') < 0) {
						requires.put(s, 1);
					} else {
						String[] path = s.split("\\.");
						SQLUtil.addEntryProperty(requires, path);
					}
				}
			}
			// Primary keys are added after the listed fields, so they are in the result even when
			// the configuration omits them.
			for (Field f : getOutput().getDataType().getPrimaryKeyFields()) {
				requires.put(f.getName(), 1);
			}
			this.requires = requires;
		}
	}

	private Map<String, Object> createRequiredFieldsMap(StructSchema schema) {
		int fieldCount = schema.fieldCount();
		Map<String, Object> required = new LinkedHashMap<String, Object>(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			Field f = schema.getField(i);
			DataType t = f.getType();
			// Collection types are unwrapped to their element type, so a list of structs or
			// references also becomes a nested map. References recurse into the target entity's
			// schema. The LinkedHashMap keeps the schema's field order.
			if (t instanceof CollectionDataType) {
				t = ((CollectionDataType) t).getElementType();
			}
			if (t instanceof RefSchema) {
				required.put(f.getName(), createRequiredFieldsMap(((RefSchema) t).getEntity()));
			} else if (t instanceof StructSchema) {
				required.put(f.getName(), createRequiredFieldsMap((StructSchema) t));
			} else {
				required.put(f.getName(), 1);
			}
		}
		return required;
	}

	List<Map<String, Object>> getFilters() {
		return this.filters;
	}

	List<Pair<String, String>> getOrderBy() {
		return this.orderBy;
	}

	Map<String, Object> getRequired() {
		return this.requires;
	}

	@Override
	public ObjectReader<? extends Map<String, Object>> invoke(DataStream stream, ConnectionWrapper src, Map<String, Object> params, int bufferSize) {
		// Only the database path receives bufferSize. For a view, the parenthesised SQL with its
		// alias stands in for the table name.
		AbstractDataModel model = getOutput();
		if (model instanceof DataTable) {
			return DatabaseQuery.invoke(src, this, ((DataTable) model).getTableName(), params, bufferSize);
		} else if (model instanceof DataEntity) {
			return EntityQuery.invoke(src, this, model.getNumber(), params);
		} else if (model instanceof DataView) {
			return DatabaseQuery.invoke(src, this, ((DataView) model).getViewName(), params, bufferSize);
		} else {
			throw new UnsupportedOperationException("TODO - " + model);
		}
	}
}
