/*
 * Tests the MQ event editor: a parser script longer than its display field survives save and
 * reload whole, and the chosen message queue is mirrored into data_model in the saved details. It
 * also checks the guard on modify and saveDiagram while an enabled trigger uses the event: a
 * confirm appears, No opens nothing and Yes opens the trigger list.
 */
package kd.isc.iscx.formplugin.res.event;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

class MQEventFormPluginTest {
	@Test
	void bindAndCollectKeepTheWholeScript() {
		long queue = resource("DataModel.Struct", unique("mq"), model(field("a", "STRING", false)));
		long catalog = save("iscx_catalog", "number", unique("c"), "name", "C", "type", "Module", "parent", MODULE_ROOT);
		// 1001 characters, one more than the 1000 that parser_script shows below, so the test can
		// tell truncation from full storage.
		String script = String.join("", Collections.nCopies(1001, "x"));
		FormView v = FormView.open("iscx_res_event_mq", map("catalog", catalog), OperationStatus.ADDNEW);
		v.setValue("name", unique("event"));
		v.setValue("message_queue", queue);
		v.setValue("message_charset", "UTF-8");
		v.setValue("parser_script_tag", script);
		v.invokeOperation("save");
		long id = D.l(((Map<?, ?>) v.getReturnData()).get("id"));

		FormView edit = FormView.open("iscx_res_event_mq", map("id", id), OperationStatus.EDIT);
		// Reloaded, parser_script holds the first 1000 characters and parser_script_tag the whole
		// script; message_queue is locked.
		assertEquals(Arrays.asList(queue, "UTF-8", script.substring(0, 1000), script), Arrays.asList(edit.getValue("message_queue_id"),
				edit.getValue("message_charset"), edit.getValue("parser_script"), edit.getValue("parser_script_tag")));
		assertFalse(edit.isEnabled("message_queue"));
		edit.invokeOperation("save");
		// After a save, details_tag keeps the whole script, and message_queue and data_model are
		// equal, both pointing at the queue's id.
		Map<?, ?> details = (Map<?, ?>) Json.toObject(BusinessDataServiceHelper.loadSingle(id, "iscx_resource").getString("details_tag"));
		assertEquals(script, details.get("parser_script"));
		assertEquals(details.get("message_queue"), details.get("data_model"));
		assertEquals(queue, D.l(((Map<?, ?>) details.get("data_model")).get("id")));
	}

	@Test
	void enabledTriggersBlockModifyAndSaveDiagram() {
		long event = resource("EventModel.MQ", unique("mq"), map());
		long off = save("iscx_data_flow_trigger", "number", unique("tr"), "name", "T", "event_model", event, "enable", false);
		FormView v = FormView.open("iscx_res_event_mq", map("id", event), OperationStatus.EDIT);
		v.invokeOperation("modify");
		// A disabled trigger does not block modify, so no confirm is raised.
		assertTrue(v.getConfirms().isEmpty());
		long on = save("iscx_data_flow_trigger", "number", unique("tr"), "name", "T", "event_model", event, "enable", true);
		for (String key : new String[] { "modify", "saveDiagram" }) {
			v.invokeOperation(key);
		}
		// With an enabled trigger, modify and saveDiagram each raise a confirm.
		assertEquals(2, v.getConfirms().size());
		assertEquals("当前资源存在启用的启动方案，无法修改与保存，是否前往启动方案列表界面禁用？", v.getConfirms().get(0).text);
		v.answerConfirm(MessageBoxResult.No);
		// Answering No opens no form.
		assertTrue(v.getChildren().isEmpty());
		v.invokeOperation("modify");
		v.answerConfirm(MessageBoxResult.Yes);
		FormView triggers = v.getChildren().get(0);
		assertEquals("iscx_data_flow_trigger", triggers.getFormShowParameter().getFormId());
		DynamicObject[] rows = triggers.<BillList>getControl("billlistap").getData(0, 10).toArray(new DynamicObject[0]);
		assertEquals(1, rows.length);
		// Answering Yes opens the trigger list, which holds only the enabled trigger.
		assertEquals(on, rows[0].getPkValue());
	}
}
