/*
 * Loads an integration object (isc_metadata_schema), copies its field rows into entity-model
 * details, and decides whether the import updates or creates a model. A DataModel.Entity resource
 * with the object's number in the chosen catalog counts as existing. getImportModal returns that
 * model, or null, together with the question to ask. getImportUpdateParams or getAddNewParams then
 * builds the editor parameters, and showImportModel opens an editor according to whether those
 * parameters carry an id.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * Turns an integration object (isc_metadata_schema) into the details of an entity data model, and opens the
 * entity model editor with them.
 */
public class ImportMetaToIscxResourceUtil {
	private static final String ENTITY_TYPE = "DataModel.Entity";

	/**
	 * "obj" is the entity model already imported from the object into the catalog (null when none), "tips" the
	 * question asked before it is updated.
	 */
	public static Map<String, Object> getImportModal(Object importMetadataPK, long catalogId) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
		Map<String, Object> map = new HashMap<String, Object>(2);
		// findModel returns null when no such model exists, so "obj" tells the caller whether to
		// ask before updating.
		map.put("obj", findModel(schema, catalogId));
		map.put("tips", String.format(ResManager.loadKDString("数据模型（%s）已存在，是否更新？",
				"ImportMetaToIscxResourceUtil_0", "isc-iscx-platform-formplugin"), schema.getString("number")));
		return map;
	}

	public static Map<String, Object> getImportUpdateParams(Object importMetadataPK, long catalogId) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
		Map<String, Object> params = newParams(schema);
		// Assumes a model exists. With none, findModel gives null and getLong cannot be called.
		params.put("id", findModel(schema, catalogId).getLong("id"));
		return params;
	}

	public static Map<String, Object> getAddNewParams(Object importMetadataPK, Long catalogId) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(importMetadataPK, "isc_metadata_schema");
		Map<String, Object> params = newParams(schema);
		// This flag makes the entity editor take number and name from these parameters, which is
		// done only for a new model.
		params.put("IsByImport_addNew", Boolean.TRUE);
		params.put("catalog", catalogId);
		return params;
	}

	/**
	 * Parameters with an id open that model for update; the others open a new entity model.
	 */
	public static void showImportModel(Map<String, Object> data, AbstractFormPlugin form, String callback) {
		long id = D.l(data.get("id"));
		// Only getImportUpdateParams puts an id, and a positive one opens that stored model for
		// update.
		if (id > 0) {
			ResourceEditorUtil.openResourceEditorByImport(id, form, data, callback);
		} else {
			// A null caption is passed, and the new entity form id comes from the registered
			// resource type.
			FormOpener.showForm(form, ResourceType.get(ENTITY_TYPE).getNewFormId(), null, data, callback);
		}
	}

	private static Map<String, Object> newParams(DynamicObject schema) {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : schema.getDynamicObjectCollection("fields")) {
			Map<String, Object> field = new HashMap<String, Object>(4);
			field.put("name", row.getString("name"));
			field.put("label", row.getString("label"));
			field.put("data_type", row.getString("data_type"));
			// The four keys match the entity editor's FIELD_KEYS, so each row binds straight into
			// its entry.
			field.put("is_pk", row.getBoolean("is_pk"));
			fields.add(field);
		}
		Map<String, Object> details = new HashMap<String, Object>(1);
		details.put("fields", fields);
		Map<String, Object> params = new HashMap<String, Object>();
		// The editor replaces its stored details with this map whenever the key is present.
		params.put("importMeta_details", details);
		params.put("number", schema.getString("number"));
		params.put("name", schema.getString("name"));
		return params;
	}

	private static DynamicObject findModel(DynamicObject schema, long catalogId) {
		// The match needs number, type and catalog together, so the same number in another catalog
		// is treated as new.
		QFilter filter = new QFilter("number", "=", schema.getString("number"))
				.and(new QFilter("type", "=", ENTITY_TYPE)).and(new QFilter("catalog", "=", catalogId));
		// Only the id is loaded; callers use nothing else from the found model.
		return BusinessDataServiceHelper.loadSingle("iscx_resource", "id", new QFilter[] { filter });
	}
}
