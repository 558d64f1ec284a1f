/*
 * Drives the import of integration objects from the DataModel resource list. An empty dialog is
 * refused. Two new objects each create a version-1 entity model through the editor. Re-importing
 * the first object with an extra field raises the update question: answering No keeps the dialog
 * open, and answering Yes opens the stored model, whose save gives version 2 with three fields.
 */
package kd.isc.iscx.formplugin.res;

import static kd.isc.iscx.formplugin.res.ResourceListPluginTest.last;
import static kd.isc.iscx.formplugin.res.ResourceListPluginTest.params;
import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

class ImportMetaToIscxResourceTest {
	private static FormView importDialog(FormView list, long catalog, Object schema) {
		// The import dialog opens as the newest child of the list. The helper fills catalog and
		// object, then presses OK.
		list.invokeOperation("frommetadata");
		FormView dialog = list.getChildren().get(list.getChildren().size() - 1);
		dialog.setValue("catalog", catalog);
		dialog.setValue("import_metadata", schema);
		dialog.invokeOperation("btnok");
		return dialog;
	}

	/** Gives the integration object these fields and saves it. */
	private static Object schema(DynamicObject schema, Map<String, Object> details) {
		// The stored rows are cleared first, so a re-save replaces the object's fields rather than
		// adding to them.
		schema.getDynamicObjectCollection("fields").clear();
		for (Object f : (List<?>) details.get("fields")) {
			DynamicObject row = schema.getDynamicObjectCollection("fields").addNew();
			for (String key : new String[] { "name", "label", "data_type", "is_pk" }) {
				row.set(key, ((Map<?, ?>) f).get(key));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { schema });
		return schema.getPkValue();
	}

	/** Saves the editor that the import opened and returns the model's stored record. */
	private static DynamicObject saveEditor(FormView list) {
		// The newest child of the list is the editor that the import opened.
		FormView editor = list.getChildren().get(list.getChildren().size() - 1);
		assertEquals("iscx_res_datamodel_entity", editor.getFormShowParameter().getFormId());
		editor.invokeOperation("save");
		assertTrue(editor.isClosed());
		// The editor returns the saved resource's id, which is used to reload the stored record.
		return BusinessDataServiceHelper.loadSingle(((Map<?, ?>) editor.getReturnData()).get("id"), "iscx_resource");
	}

	@Test
	void importCreatesOrUpdatesEntityModelsThroughTheEditor() {
		long catalog = save("iscx_catalog", "number", unique("c"), "name", "C", "type", "Module", "parent", MODULE_ROOT);
		FormView list = ResourceListPluginTest.list("DataModel");
		// Catalog 0 and no object fail the required check, so the dialog reports an error and
		// stays open.
		FormView dialog = importDialog(list, 0, null);
		assertEquals(Arrays.asList("DataModel", "get_meta"), Arrays.asList(dialog.getFormShowParameter().getCustomParam("menu_iscx_res_type"),
				dialog.getFormShowParameter().getCloseCallBack()));
		assertEquals("[error: 必填项不允许为空，请先选择模块及所导入集成对象。]", dialog.getNotifications().toString());

		DynamicObject[] schemas = new DynamicObject[2];
		Map<String, Object> details = model(field("id", "LONG", true), field("code", "STRING", false));
		// Each object gets a fresh number, so both imports create models and ask nothing.
		for (int i = 0; i < 2; i++) {
			schemas[i] = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
			schemas[i].set("number", unique("bd"));
			schemas[i].set("name", "Material" + i);
			dialog = importDialog(list, catalog, schema(schemas[i], details));
			assertTrue(dialog.isClosed());
			// These are the parameters of the form last opened from the list: number, name,
			// imported details, the add-new flag and catalog.
			assertEquals(Arrays.asList(schemas[i].get("number"), "Material" + i, details, true, catalog),
					params(last(list), "number", "name", "importMeta_details", "IsByImport_addNew", "catalog"));
			DynamicObject res = saveEditor(list);
			// A newly created model starts at version 1, with details equal to the object's
			// fields.
			assertEquals(Arrays.asList(schemas[i].get("number"), "Material" + i, "DataModel.Entity", catalog, 1, details),
					Arrays.asList(res.get("number"), res.get("name"), res.get("type_id"), res.get("catalog_id"), res.get("version"),
							Json.toObject(res.getString("details_tag"))));
			// The parsed model sees both imported fields.
			assertEquals(2, ((AbstractDataModel) ResourceUtil.getResource(res.getLong("id"))).getDataType().getFields().size());
		}

		Map<String, Object> changed = model(field("id", "LONG", true), field("code", "STRING", false), field("qty", "DECIMAL", false));
		dialog = importDialog(list, catalog, schema(schemas[0], changed));
		// The first object's number already has a model in this catalog, so the question from
		// getImportModal is asked.
		assertEquals("数据模型（" + schemas[0].get("number") + "）已存在，是否更新？", dialog.getConfirms().get(0).text);
		dialog.answerConfirm(MessageBoxResult.No);
		assertFalse(dialog.isClosed());
		// Pressing OK again asks the same question again.
		dialog.invokeOperation("btnok");
		dialog.answerConfirm(MessageBoxResult.Yes);
		assertTrue(dialog.isClosed());
		// The update path marks its editor with openResourceEditor2 instead of the add-new flag.
		assertEquals(true, params(last(list), "openResourceEditor2").get(0));
		DynamicObject res = saveEditor(list);
		// The update keeps the number, raises the version to 2 and stores the changed fields.
		assertEquals(Arrays.asList(schemas[0].get("number"), 2, changed),
				Arrays.asList(res.get("number"), res.get("version"), Json.toObject(res.getString("details_tag"))));
		assertEquals(3, ((AbstractDataModel) ResourceUtil.getResource(res.getLong("id"))).getDataType().getFields().size());
	}
}
