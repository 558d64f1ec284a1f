/*
 * Tests the data flow trigger form and list against a flow built from scratch. The helpers create
 * a real source table, then a params model, a table model, a query filtered by a param, a manual
 * event and a flow. Most are saved through ResourceEditorUtil, so their depends are recorded. The
 * tests open the trigger form as a user would. They check that it mirrors the flow's event,
 * connector slots and params; the save result; the confirm that disables an enabled trigger before
 * modifying it; list operations under an expired licence; and how the grids resync after the flow
 * or params model changes. DataStreamListPluginTest imports these static helpers.
 */
package kd.isc.iscx.formplugin.runtime;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.Fixture;

class DataFlowTriggerScreensTest {
	/** A resource saved as its editor saves it (with its depends). */
	static long res(String type, Map<String, Object> details) {
		// Saves under the catalog loaded from Fixture.COMMON_ROOT with a unique number, so the
		// editor path records depends the way a real save does.
		return ResourceEditorUtil.createResource(type, unique("r"), type, null,
				BusinessDataServiceHelper.loadSingle(Fixture.COMMON_ROOT, "iscx_catalog"), details);
	}

	/** A manual-event flow over a new table of the source database: {flow, event, query, connector, params model}. */
	static long[] flow(String db) throws Exception {
		// A unique table name per call; the two rows have amounts 5 and 50.
		String table = unique("orders");
		try (Connection cn = source(db)) {
			execute(cn, "CREATE TABLE " + table + " (id BIGINT PRIMARY KEY, amount DECIMAL(10,2), ts TIMESTAMP)",
					"INSERT INTO " + table + " VALUES (1, 5, NOW()), (2, 50, NOW())");
		}
		// The single min_amount field becomes the single param row of any trigger of the flow.
		long params = res("DataModel.Struct", model(field("min_amount", "DECIMAL", false)));
		// The table model is saved through Fixture.resource under the table's name and is not
		// returned. It still counts among the flow's depends through the query.
		long model = resource("DataModel.Table", table, model(field("id", "LONG", true), field("amount", "DECIMAL", false),
				field("ts", "DATETIME", false)));
		// The filter compares amount with the <%min_amount%> placeholder, which ties the query to
		// the params model.
		long query = res("DataExtract.DataQuery", map("input", ref(params), "output", ref(model), "ts_field", "ts",
				"filters", Arrays.asList(map("filter_column", "amount", "filter_compare", ">=", "filter_value_fixed", "<%min_amount%>"))));
		long event = res("EventModel.Manual", map("data_provider", ref(query)));
		// Array layout used by every test: 0 flow, 1 event, 2 query, 3 connector of the database,
		// 4 params model.
		return new long[] { res("DataWeaver.DataFlow", flowDetails(event, "src")), event, query, connector(db), params };
	}

	/** A flow of the event node alone with these connector slots (the first feeds the event). */
	static Map<String, Object> flowDetails(long event, String... connectors) {
		// Each name becomes a module slot with name "<n> system". connectors[0] is read for the
		// event node's $src, so at least one name must be given.
		List<Map<String, Object>> slots = new ArrayList<Map<String, Object>>();
		for (String c : connectors) {
			slots.add(map("number", c, "name", c + " system", "type", "module"));
		}
		return map("event_model", ref(event), "nodes", Arrays.asList(map("id", "ev", "title", "start", "resource", ref(event),
				"connectors", map("$src", connectors[0]))), "lines", Collections.emptyList(), "connectors", slots);
	}

	static void update(long id, Map<String, Object> details) {
		// Keeps number, name and catalog, and replaces only the details, as an edit in the
		// resource editor does.
		DynamicObject r = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		ResourceEditorUtil.updateResource(r, r.getString("number"), r.getString("name"), null, r.getDynamicObject("catalog"), details);
	}

	/**
	 * Opens an already saved trigger in VIEW status, as the list's hyperlink does.
	 */
	static FormView trigger(long id) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId("iscx_data_flow_trigger");
		p.setPkId(id);
		p.setStatus(OperationStatus.VIEW);
		return FormView.open(p);
	}

	static List<Object> column(FormView form, String entry, String field) {
		List<Object> values = new ArrayList<Object>();
		for (DynamicObject row : form.getEntryEntity(entry)) {
			values.add(row.get(field));
		}
		return values;
	}

	static FormView list(String formId, QFilter filter) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		p.getListFilterParameter().setFilter(filter);
		return FormView.open(p);
	}

	/**
	 * Reads at most the first 100 rows of the list's grid, which covers the few rows these tests
	 * create.
	 */
	static Set<Object> pks(FormView list) {
		Set<Object> pks = new HashSet<Object>();
		for (DynamicObject row : list.<BillList>getControl(BillList.KEY).getData(0, 100)) {
			pks.add(row.getPkValue());
		}
		return pks;
	}

	/** A trigger of the flow saved through its form, as a user does; its id. */
	static long saveTrigger(long flow, long connector) {
		// Fills the first connector row and the first param row (value "10"), so the flow needs at
		// least one connector slot and one param. The id is read from the entity after save.
		FormView form = FormView.open("iscx_data_flow_trigger", map("flow_id", flow), OperationStatus.ADDNEW);
		form.setValue("name", unique("t"));
		form.getEntryEntity("connectors").get(0).set("connector_id", connector);
		form.getEntryEntity("params").get(0).set("param_value", "10");
		form.invokeOperation("save");
		return form.getDataEntity().getLong("id");
	}

	@Test
	void triggerFormFollowsTheFlowAndReturnsTheSavedRecord() throws Exception {
		long[] flow = flow(unique("trg"));
		// Opening with flow_id fills the flow, its event and the grids, and locks the data_flow
		// field.
		FormView form = FormView.open("iscx_data_flow_trigger", map("flow_id", flow[0], "idGuide", true), OperationStatus.ADDNEW);
		assertEquals(flow[0], form.getDataEntity().getLong("data_flow_id"));
		assertFalse(form.isEnabled("data_flow"));
		assertEquals(flow[1], form.getDataEntity().getLong("event_model_id"));
		assertEquals("EventModel.Manual", form.getValue("event_type"));
		DynamicObject conn = form.getEntryEntity("connectors").get(0);
		assertEquals(Arrays.asList("src", "src system", "module"),
				Arrays.asList(conn.get("connector_number"), conn.get("connector_name"), conn.get("connector_type")));
		DynamicObjectCollection params = form.getEntryEntity("params");
		assertEquals(1, params.size());
		assertEquals(Arrays.asList("min_amount", "min_amount_label", "DECIMAL"),
				Arrays.asList(params.get(0).get("param_number"), params.get(0).get("param_name"), params.get(0).get("param_type")));

		form.setValue("name", "orders");
		// The number is derived once, from the first name entered, with Hash.mur24; a later rename
		// leaves it unchanged.
		assertEquals(Hash.mur24("orders"), form.getValue("number"));
		form.setValue("name", "renamed");
		assertEquals(Hash.mur24("orders"), form.getValue("number"));

		conn.set("connector_id", flow[3]);
		// A successful save closes the form and returns the new id and number to the caller.
		form.invokeOperation("save");
		long id = form.getDataEntity().getLong("id");
		assertTrue(id > 0);
		assertTrue(form.isClosed());
		Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
		assertEquals(id, returned.get("id"));
		assertEquals(Hash.mur24("orders"), returned.get("number"));
		// Saving also creates a flow define and links it through data_flow_def.
		assertTrue(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger").getLong("data_flow_def") > 0);

		// The event field's detail opens the manual event editor with the event's id.
		form.viewF7Detail("event_model");
		FormView detail = form.getChildren().get(0);
		assertEquals("iscx_res_eventmodel_manual", detail.getFormShowParameter().getFormId());
		assertEquals(flow[1], detail.getFormShowParameter().getCustomParams().get("id"));
	}

	@Test
	void anEnabledTriggerIsDisabledBeforeItIsModified() throws Exception {
		long[] flow = flow(unique("trg"));
		long id = saveTrigger(flow[0], flow[3]);
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
		// Enabled straight in storage, so the form opens on an enabled trigger.
		stored.set("enable", true);
		SaveServiceHelper.save(new DynamicObject[] { stored });

		FormView form = trigger(id);
		form.invokeOperation("modify");
		// modify only asks first; the status stays VIEW until Yes. Yes disables the trigger in
		// storage and then switches the form to EDIT.
		assertEquals("启动方案禁用后才能修改，是否禁用？", form.getConfirms().get(0).text);
		assertEquals(OperationStatus.VIEW, form.getStatus());
		form.answerConfirm(MessageBoxResult.Yes);
		assertFalse(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger").getBoolean("enable"));
		assertEquals(OperationStatus.EDIT, form.getStatus());
	}

	@Test
	void triggerListOpensItsListsAndResourcesBehindTheLicence() throws Exception {
		long[] flow = flow(unique("trl"));
		long id = saveTrigger(flow[0], flow[3]);
		long define = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger").getLong("data_flow_def");
		FormView list = list("iscx_data_flow_trigger", new QFilter("id", "=", id));
		list.selectRows(id);
		// The children appear in this order: define list, stream list, resource list, trigger
		// view. start_data_stream opens nothing and adds the licence error as notification 0.
		list.invokeOperation("view_define_list");
		list.invokeOperation("view_stream_list");
		list.invokeOperation("start_data_stream");
		list.invokeOperation("show_all_resources");
		list.clickHyperLink("number", id);

		List<FormView> shown = list.getChildren();
		assertEquals("iscx_data_flow_define", shown.get(0).getFormShowParameter().getFormId());
		assertEquals(Collections.singleton(define), pks(shown.get(0)));
		assertEquals("iscx_data_stream", shown.get(1).getFormShowParameter().getFormId());
		assertEquals("error: 集成云许可已过期。", list.getNotifications().get(0).toString());
		assertTrue(pks(shown.get(1)).isEmpty());
		assertEquals("iscx_resource", shown.get(2).getFormShowParameter().getFormId());
		// the flow, its event, and what they depend on: query, params model, table model
		Set<Object> resources = pks(shown.get(2));
		// Five: flow, event, query, params model and the table model; containsAll checks only the
		// four ids that flow() returns.
		assertEquals(5, resources.size());
		assertTrue(resources.containsAll(Arrays.asList(flow[0], flow[1], flow[2], flow[4])));
		assertEquals(id, shown.get(3).getDataEntity().getPkValue());
		assertEquals(OperationStatus.VIEW, shown.get(3).getStatus());
		// the host's enable goes to the engine, which refuses it
		list.invokeOperation("enable");
		assertEquals("error: 集成云许可已过期。", list.getNotifications().get(1).toString());
		assertFalse(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger").getBoolean("enable"));
	}

	@Test
	void gridsFollowTheFlowMatchingRowsByNumber() throws Exception {
		long[] base = flow(unique("trr"));
		// A second flow over the same event with slots a and b; the trigger's connector is set on
		// a.
		long flow = res("DataWeaver.DataFlow", flowDetails(base[1], "a", "b"));
		long id = saveTrigger(flow, base[3]);

		// reordered slots are unchanged; a new param label rewrites the row and keeps its value
		update(flow, flowDetails(base[1], "b", "a"));
		update(base[4], model(map("name", "min_amount", "label", "minimum", "data_type", "DECIMAL")));
		FormView form = trigger(id);
		assertEquals(Arrays.asList("a", "b"), column(form, "connectors", "connector_number"));
		// Rows are matched by number, not position: a keeps its connector after the reorder, and b
		// still holds 0.
		assertEquals(Arrays.asList(base[3], 0L), column(form, "connectors", "connector_id"));
		assertEquals(Arrays.asList("minimum"), column(form, "params", "param_name"));
		assertEquals(Arrays.asList("10"), column(form, "params", "param_value"));
		// a slot the flow no longer has is dropped
		update(flow, flowDetails(base[1], "b"));
		// Only b is left after the flow drops slot a.
		assertEquals(Arrays.asList("b"), column(trigger(id), "connectors", "connector_number"));
	}
}
