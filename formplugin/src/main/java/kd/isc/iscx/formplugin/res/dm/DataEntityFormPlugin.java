/*
 * Binds an entity model's "fields" list into the entry rows and collects the rows back into
 * details. The same four keys are used both ways, so the details survive a round trip unchanged.
 * When the form is opened by an import, the imported details replace those the base editor passes
 * in. Only a new import also takes its number and name.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;

/**
 * Editor for "DataModel.Entity" resources; the model's fields are the rows of the entry "fields". Opened from an
 * import of an integration object, it takes the object's fields, and for a new model its number and name too.
 */
public class DataEntityFormPlugin extends AbstractResourceEditorFormPlugin {
	/**
	 * These keys are shared by binding and collecting; a key added here is both shown and saved.
	 */
	private static final String[] FIELD_KEYS = { "name", "label", "data_type", "is_pk" };

	protected String getResourceType() {
		return "DataModel.Entity";
	}

	@SuppressWarnings("unchecked")
	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Imported details replace the stored ones entirely, so an update after import shows the
		// object's fields, not the model's old ones.
		if (params.get("importMeta_details") != null) {
			details = (Map<String, Object>) params.get("importMeta_details");
		}
		// Only a new model takes number and name from the import. An update keeps the stored ones.
		if (D.x(params.get("IsByImport_addNew"))) {
			getModel().setValue("number", params.get("number"));
			getModel().setValue("name", params.get("name"));
		}
		DynamicObjectCollection rows = getModel().getEntryEntity("fields");
		// The entry is cleared first, so that binding again does not append duplicate rows.
		rows.clear();
		List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
		// Details without a "fields" list leave the entry empty.
		if (fields != null) {
			for (Map<String, Object> field : fields) {
				DynamicObject row = rows.addNew();
				for (String key : FIELD_KEYS) {
					row.set(key, field.get(key));
				}
			}
		}
	}

	/**
	 * The collected details hold only the fields list, built from the current rows in entry order.
	 */
	protected Map<String, Object> collectResourceDetails() {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : getModel().getEntryEntity("fields")) {
			Map<String, Object> field = new HashMap<String, Object>(4);
			for (String key : FIELD_KEYS) {
				field.put(key, row.get(key));
			}
			fields.add(field);
		}
		Map<String, Object> details = new HashMap<String, Object>(1);
		details.put("fields", fields);
		return details;
	}
}
