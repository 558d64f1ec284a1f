/*
 * Tests the data filter editor: the script editor dialog and what it hands back, the switch that
 * adds a connection variable, reopening a saved filter, and a save refused for a missing required
 * field.
 */
package kd.isc.iscx.formplugin.res.dw;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;

class DataFilterFormPluginTest {
	@Test
	void scriptEditorRoundTripAndConnectionVariable() {
		long model = resource("DataModel.Struct", unique("m"), model(field("a", "STRING", false)));
		FormView v = FormView.open("iscx_res_dw_filter", map("catalog", COMMON_ROOT), OperationStatus.ADDNEW);
		v.setValue("name", unique("filter"));
		v.setValue("data_model", model);
		v.click("btn_open_script_editor");
		FormShowParameter p = v.getChildren().get(0).getFormShowParameter();
		// The script editor opens as child 0, returns through get_script and is offered only $data
		// while no connection is required.
		assertEquals(Arrays.asList("isc_script_editor", "过滤条件脚本编辑", "get_script"), Arrays.asList(p.getFormId(), p.getCaption(), p.getCloseCallBack()));
		assertEquals(Arrays.asList("$data"), p.getCustomParam("context_variables"));
		v.getChildren().get(0).closeWith(map("remark", "a is set", "script", "$data.a != null"));
		// The returned remark fills script and the returned code fills script_tag.
		assertEquals(Arrays.asList("a is set", "$data.a != null"), Arrays.asList(v.getValue("script"), v.getValue("script_tag")));

		v.setValue("connection_required", true);
		v.click("btn_open_script_editor");
		p = v.getChildren().get(1).getFormShowParameter();
		assertEquals(Arrays.asList("a is set", "$data.a != null", "data_filter"), Arrays.asList((Object) p.getCustomParam("remark"),
				p.getCustomParam("script"), p.getCustomParam("env")));
		// With connection_required on, the reopened editor gets the current remark, script and env
		// data_filter, plus $connection as a variable and as the first dynamic tip.
		assertEquals(Arrays.asList("$data", "$connection"), p.getCustomParam("context_variables"));
		assertEquals("$connection", ((Map<?, ?>) p.<List<?>>getCustomParam("dynamic_tips").get(0)).get("text"));

		v.invokeOperation("save");
		long id = D.l(((Map<?, ?>) v.getReturnData()).get("id"));
		FormView edit = FormView.open("iscx_res_dw_filter", map("id", id), OperationStatus.EDIT);
		assertEquals(Arrays.asList("a is set", "$data.a != null", true, model), Arrays.asList(edit.getValue("script"),
				edit.getValue("script_tag"), edit.getValue("connection_required"), edit.getValue("data_model_id")));
		// Reopened, the filter keeps script, code, flag and model; data_model is locked and the
		// resource loads as a DataFilter.
		assertFalse(edit.isEnabled("data_model"));
		assertTrue(ResourceUtil.getResource(id) instanceof DataFilter);
	}

	@Test
	void saveWithAnEmptyRequiredFieldIsRefusedAndWritesNothing() {
		FormView v = FormView.open("iscx_res_dw_filter", map(), OperationStatus.ADDNEW);
		String name = unique("filter");
		v.setValue("name", name);
		assertFalse(v.invokeOperation("save").isSuccess());
		// Without a catalog parameter the catalog is empty; save fails with one required-field
		// error, keeps the form open and writes no resource row with that name.
		assertEquals("[error: “catalog”是必录项，请填写。]", v.getNotifications().toString());
		assertFalse(v.isClosed());
		assertNull(BusinessDataServiceHelper.loadSingle("iscx_resource", "id", new QFilter[] { new QFilter("name", "=", name) }));
	}
}
