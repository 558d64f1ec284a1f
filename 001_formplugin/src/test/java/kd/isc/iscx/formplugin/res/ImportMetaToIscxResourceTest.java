package kd.isc.iscx.formplugin.res;

import static kd.isc.iscx.formplugin.res.ResourceListPluginTest.last;
import static kd.isc.iscx.formplugin.res.ResourceListPluginTest.params;
import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ImportMetaToIscxResourceTest {
	private static FormView importDialog(FormView list, long catalog, Object schema) {
		list.invokeOperation("frommetadata");
		FormView dialog = list.getChildren().get(list.getChildren().size() - 1);
		dialog.setValue("catalog", catalog);
		dialog.setValue("import_metadata", schema);
		dialog.invokeOperation("btnok");
		return dialog;
	}

	@Test
	void importOpensTheEntityModelEditorToAddOrUpdate() {
		long catalog = save("iscx_catalog", "number", unique("c"), "name", "C", "type", "Module", "parent", MODULE_ROOT);
		DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		String number = unique("bd");
		schema.set("number", number);
		schema.set("name", "Material");
		DynamicObject row = schema.getDynamicObjectCollection("fields").addNew();
		row.set("name", "id");
		row.set("label", "ID");
		row.set("data_type", "LONG");
		row.set("is_pk", true);
		SaveServiceHelper.save(new DynamicObject[] { schema });
		Map<String, Object> details = map("fields", Arrays.asList(map("name", "id", "label", "ID", "data_type", "LONG", "is_pk", true)));

		FormView list = ResourceListPluginTest.list("DataModel");
		FormView dialog = importDialog(list, 0, null);
		assertEquals(Arrays.asList("DataModel", "get_meta"), Arrays.asList(dialog.getFormShowParameter().getCustomParam("menu_iscx_res_type"),
				dialog.getFormShowParameter().getCloseCallBack()));
		assertEquals("[error: 必填项不允许为空，请先选择模块及所导入集成对象。]", dialog.getNotifications().toString());
		dialog.setValue("catalog", catalog);
		dialog.setValue("import_metadata", schema.getPkValue());
		dialog.invokeOperation("btnok");
		assertTrue(dialog.isClosed());
		FormShowParameter editor = last(list);
		assertEquals("iscx_res_datamodel_entity", editor.getFormId());
		assertEquals(Arrays.asList(number, "Material", details, true, catalog),
				params(editor, "number", "name", "importMeta_details", "IsByImport_addNew", "catalog"));

		long model = save("iscx_resource", "number", number, "name", "Material", "type", "DataModel.Entity", "catalog", catalog,
				"scope", MODULE_ROOT, "details_tag", "{}", "dev_tenant", "default");
		dialog = importDialog(list, catalog, schema.getPkValue());
		assertEquals("数据模型（" + number + "）已存在，是否更新？", dialog.getConfirms().get(0).text);
		assertFalse(dialog.isClosed());
		dialog.answerConfirm(MessageBoxResult.No);
		assertFalse(dialog.isClosed());
		dialog.invokeOperation("btnok");
		dialog.answerConfirm(MessageBoxResult.Yes);
		assertTrue(dialog.isClosed());
		editor = last(list);
		assertEquals("iscx_res_datamodel_entity", editor.getFormId());
		assertEquals(Arrays.asList(model, details, true), params(editor, "id", "importMeta_details", "openResourceEditor2"));
	}
}
