/*
 * Exercises the data query editor: how the opening parameters decide its status, what save writes
 * to the resource and runtime entities, and how copies, read-only and history views and other
 * tenants' extensions behave. It also covers the catalog F7, number generation and the field
 * pickers. The fixtures are a module catalog and a table model with id, name and ts fields used as
 * the query output. open always asks for EDIT and the plugin settles the real status itself. pick
 * double-clicks a grid cell and answers the field selector with maps whose customData carries
 * $row, which tells the plugin which row to fill.
 */
package kd.isc.iscx.formplugin.res.dp;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;

class DataQueryFormPluginTest {
	private static long moduleCatalog() {
		return save("iscx_catalog", "number", unique("c"), "name", "C", "type", "Module", "parent", MODULE_ROOT);
	}

	private static long table() {
		// Only id is marked true in its field entry; ts is the only DATETIME field, the one the
		// timestamp picker is fed.
		return resource("DataModel.Table", unique("t"), map("table", "T1", "fields",
				Arrays.asList(field("id", "LONG", true), field("name", "STRING", false), field("ts", "DATETIME", false))));
	}

	private static FormView open(Object... params) {
		return FormView.open("iscx_res_dp_query", map(params), OperationStatus.EDIT);
	}

	private static FormView child(FormView v) {
		return v.getChildren().get(v.getChildren().size() - 1);
	}

	private static List<String> column(FormView v, String grid, String field) {
		List<String> values = new ArrayList<String>();
		for (DynamicObject row : v.getEntryEntity(grid)) {
			values.add(row.getString(field));
		}
		return values;
	}

	/** Double clicks the cell and answers the field selector with these fields. */
	private static void pick(FormView v, String grid, String field, int row, String... names) {
		v.clickCell(grid, field, row, true);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String name : names) {
			// Each picked field gets its name upper-cased as label and the type STRING, so filter
			// labels built from it read like "NAME-STRING".
			data.add(map("fullnumber", name, "label", name.toUpperCase(), "type", "STRING", "customData", map("$row", row)));
		}
		child(v).closeWith(data);
	}

	@Test
	void newEditCopyViewAndHistory() {
		long catalog = moduleCatalog(), out = table();
		FormView v = open("catalog", catalog);
		// A catalog and no id give a new query although EDIT was asked; the input starts as
		// EMPTY_QUERY_PARAMS.
		assertEquals(OperationStatus.ADDNEW, v.getStatus());
		assertEquals(catalog, v.getValue("catalog_id"));
		assertEquals("EMPTY_QUERY_PARAMS", v.getModel().getDataEntity().getString("input.number"));
		String name = unique("query");
		v.setValue("name", name);
		v.setValue("output", out);
		v.invokeOperation("save");
		// Save closes the form and returns a map holding the new id.
		assertTrue(v.isClosed());
		long id = D.l(((Map<?, ?>) v.getReturnData()).get("id"));
		DynamicObject r = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		String number = (String) v.getValue("number");
		// A first save stores version 1 and the given output model, and its scope_id is
		// MODULE_ROOT rather than the module catalog beneath it.
		assertEquals(Arrays.asList(number, "DataExtract.DataQuery", MODULE_ROOT, 1, 1101L, out, 2), Arrays.asList(r.get("number"),
				r.get("type.number"), r.get("scope_id"), r.get("version"), r.get("input_data_model"), r.get("output_data_model"),
				r.getDynamicObjectCollection("res_depends").size()));

		FormView dup = open("catalog", catalog);
		dup.setValue("name", name);
		// The same name in the same catalog yields the same generated number, so this save is
		// refused with a message quoting that number.
		KDBizException e = assertThrows(KDBizException.class, () -> dup.invokeOperation("save"));
		assertEquals("在“业务资源”内已存在编码为（" + number + "）的同类资源。", e.getMessage());

		FormView edit = open("id", id);
		assertEquals(OperationStatus.EDIT, edit.getStatus());
		// Once saved, input and output are locked while ts_field stays editable.
		assertFalse(edit.isEnabled("input") || edit.isEnabled("output"));
		assertTrue(edit.isEnabled("ts_field"));
		edit.setValue("ts_field", "ts");
		edit.invokeOperation("save");
		r = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
		// The edited save appears in iscx_resource_rtm as version 2, with the new ts_field in the
		// merged details.
		assertEquals(Arrays.asList(number, 2, "ts"), Arrays.asList(r.get("number"), r.get("version"), ResourceUtil.getMergedDetails(r).get("ts_field")));

		FormView copy = open("id", id, "is_copy", true);
		// is_copy opens a new record with suffixed number and name and the saved details, and
		// saving it creates a separate resource.
		assertEquals(Arrays.asList(OperationStatus.ADDNEW, number + "(copy)", name + "（复制）", "ts"),
				Arrays.asList(copy.getStatus(), copy.getValue("number"), copy.getValue("name"), copy.getValue("ts_field")));
		copy.invokeOperation("save");
		assertNotEquals(id, D.l(((Map<?, ?>) copy.getReturnData()).get("id")));

		assertEquals(OperationStatus.VIEW, open("id", id, "readOnly", true).getStatus());
		// isHistory shows the details passed in ("name") instead of the stored ts_field "ts".
		FormView history = open("id", id, "isHistory", true, "details", map("ts_field", "name"));
		assertEquals("name", history.getValue("ts_field"));
	}

	@Test
	void otherTenantsExtendOnceOrAreRefused() {
		long out = table();
		// ts_field is set by the owner so the extension diff below can be shown not to carry it.
		long id = resource("DataExtract.DataQuery", unique("q"), map("output", ref(out), "ts_field", "ts"));
		try {
			RequestContext.set(new RequestContext("other", 2));
			// Under tenant "other" the form becomes an extension: the listed keys are disabled and
			// auto_fill is hidden, while the order_by_fields grid still takes a new row.
			FormView ext = open("id", id);
			for (String key : new String[] { "input", "output", "ts_field", "name", "remark" }) {
				assertFalse(ext.isEnabled(key), key);
			}
			assertFalse(ext.isVisible("auto_fill"));
			ext.getEntryEntity("order_by_fields").addNew().set("sort_field", "name");
			ext.invokeOperation("save");
			DynamicObject r = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
			// The save records the extending tenant and writes only the diff to extensions_tag, so
			// the unchanged ts_field is absent while the merged details gain the order row.
			assertEquals("other", r.get("ext_tenant"));
			Map<?, ?> diff = (Map<?, ?>) Json.toObject(r.getString("extensions_tag"));
			assertFalse(diff.containsKey("ts_field"), diff.toString());
			assertEquals(1, ((List<?>) ResourceUtil.getMergedDetails(r).get("order_by_fields")).size());

			RequestContext.set(new RequestContext("third", 3));
			FormView third = open("id", id);
			// After "other" has extended the query, a third tenant's save throws, naming the
			// tenant that extended it.
			IscBizException e = assertThrows(IscBizException.class, () -> third.invokeOperation("save"));
			assertEquals("资源是在环境（other）中扩展的，在当前环境不允许修改/扩展。", e.getMessage());
		} finally {
			RequestContext.set(null);
		}
	}

	@Test
	void catalogF7AndTheAllowedCatalogTypes() {
		long module = moduleCatalog();
		// The query form leaves its catalog empty for SOLUTION_ROOT and for no parameter, while
		// the filter form below keeps SOLUTION_ROOT as catalog_id.
		assertNull(open("catalog", SOLUTION_ROOT).getValue("catalog"));
		assertNull(open().getValue("catalog"));
		assertEquals(SOLUTION_ROOT, FormView.open("iscx_res_dw_filter", map("catalog", SOLUTION_ROOT), OperationStatus.ADDNEW).getValue("catalog_id"));
		FormView v = open("catalog", module);
		v.pressF7("catalog");
		FormShowParameter p = child(v).getFormShowParameter();
		// F7 opens the catalog selector limited to Module catalogs and reports back through
		// catalog_select.
		assertEquals(Arrays.asList("iscx_catalog_select", "选择目录", "catalog_select", Arrays.asList("Module")),
				Arrays.asList(p.getFormId(), p.getCaption(), p.getCloseCallBack(), (Object) p.getCustomParam("catalog_types")));
		child(v).closeWith(null);
		// Closing the selector with null keeps the current catalog.
		assertEquals(module, v.getValue("catalog_id"));
		v.pressF7("catalog");
		child(v).closeWith(map("id", String.valueOf(MODULE_ROOT)));
		// The selector may return the id as a string; it still resolves to the MODULE_ROOT
		// catalog.
		assertEquals("业务资源", v.getModel().getDataEntity().getString("catalog.name"));
	}

	@Test
	void numberComesFromTheFirstNameWithoutLeadingDigit() {
		FormView v = open();
		v.setValue("name", "query one");
		// The number is derived from the first name set; a later name change leaves it as it is.
		assertEquals("H106f81f0", v.getValue("number"));
		v.setValue("name", "alpha");
		assertEquals("H106f81f0", v.getValue("number"));
		FormView w = open();
		w.setValue("name", "alpha");
		// A different name on a fresh form gives a different number.
		assertEquals("a9c0133d", w.getValue("number"));
		// Clearing the number lets the next name generate a new one.
		w.setValue("number", null);
		w.setValue("name", "query two");
		assertEquals("G069843b4", w.getValue("number"));
	}

	@Test
	void fieldPickersTipsAndTimestamp() {
		// The empty table has no fields to pick, and the struct serves as query condition
		// parameters with one field, p.
		long out = table(), empty = resource("DataModel.Table", unique("t"), map("table", "T0", "fields", new ArrayList<Object>()));
		long params = resource("DataModel.Struct", unique("p"), model(field("p", "STRING", false)));
		FormView v = open();
		v.getEntryEntity("filters").addNew();
		// With nothing chosen yet, each of the six actions up to the notification check adds one
		// tip, in this order, and none of them opens a child form.
		v.click("ts_field");
		v.invokeOperation("auto_fill");
		v.clickCell("filters", "filter_column", 0, true);
		v.clickCell("filters", "filter_value_fixed", 0, true);
		v.setValue("output", empty);
		v.click("ts_field");
		v.setValue("input", null);
		v.clickCell("filters", "filter_value_fixed", 0, true);
		assertEquals("[tip: 请先选择 ”实体 / 数据表 / 视图“ 模型。, tip: 请先选择实体 / 数据表 / 视图。, tip: 请先选择 实体 / 数据表 / 视图 数据模型。, "
				+ "tip: ”查询条件参数“没有字段可选，请检查, tip: ”实体 / 数据表 / 视图“没有字段可选，请检查, tip: 请先选择查询条件参数。]", v.getNotifications().toString());
		assertTrue(v.getChildren().isEmpty());

		v.setValue("output", out);
		v.setValue("input", params);
		v.clickCell("filters", "filter_column", 0, false);
		// A single click on the cell opens nothing; only a double click or a click on the field
		// opens the selector.
		assertTrue(v.getChildren().isEmpty());
		v.click("filter_column");
		FormShowParameter p = child(v).getFormShowParameter();
		// The column selector reads the output model and gets the current row, 0, back in
		// customData.
		assertEquals(Arrays.asList("iscx_res_field_select", "filters", out, map("$row", 0)),
				Arrays.asList(p.getFormId(), p.getCloseCallBack(), (Object) p.getCustomParam("resourceId"), p.getCustomParam("customData")));
		pick(v, "filters", "filter_value_fixed", 0, "p");
		// The fixed value picker reads the input parameter model in single mode and writes the
		// picked name wrapped as <%p%>.
		assertEquals(Arrays.asList(params, true), Arrays.asList((Object) child(v).getFormShowParameter().getCustomParam("resourceId"),
				child(v).getFormShowParameter().getCustomParam("single")));
		assertEquals(Arrays.asList("<%p%>"), column(v, "filters", "filter_value_fixed"));

		for (int i = 0; i < 2; i++) {
			v.click("ts_field");
			assertEquals("ts_field", child(v).getFormShowParameter().getCloseCallBack());
			child(v).closeWith(Arrays.asList(map("fullnumber", "ts", "label", "TS", "type", "DATETIME")));
		}
		// Picking ts twice sets ts_field and adds ts to the result fields only once.
		assertEquals("ts", v.getValue("ts_field"));
		assertEquals(Arrays.asList("ts"), column(v, "result_fields", "field_name"));
		v.invokeOperation("auto_fill");
		// auto_fill leaves the result fields in the model's order, id, name, ts, each once, even
		// though ts came first.
		assertEquals(Arrays.asList("id", "name", "ts"), column(v, "result_fields", "field_name"));
	}

	@Test
	void pickedFieldsFillTheClickedRowOrAppend() {
		FormView v = open();
		v.setValue("output", table());
		v.getEntryEntity("result_fields").addNew();
		v.getEntryEntity("result_fields").addNew();
		// Picking id on row 1 fills that row; picking id again on row 0 is refused with a tip, so
		// row 0 stays blank.
		pick(v, "result_fields", "field_name", 1, "id");
		pick(v, "result_fields", "field_name", 0, "id");
		assertEquals("tip: 字段【id】已存在。", v.getNotifications().get(0).toString());
		assertEquals(Arrays.asList(null, "id"), column(v, "result_fields", "field_name"));
		// Several fields: a blank clicked row goes, a filled one stays; fields already there are skipped.
		pick(v, "result_fields", "field_name", 0, "id", "name");
		// Trace: rows [null, id] picked with id and name on row 0 become [id, name], as id already
		// exists and the blank row 0 is dropped.
		assertEquals(Arrays.asList("id", "name"), column(v, "result_fields", "field_name"));
		pick(v, "result_fields", "field_name", 1, "name", "ts");
		// name and ts picked on row 1 keep the filled row, skip name and append ts.
		assertEquals(Arrays.asList("id", "name", "ts"), column(v, "result_fields", "field_name"));
		// Filters may repeat a field.
		v.getEntryEntity("filters").addNew().set("filter_column", "id");
		pick(v, "filters", "filter_column", 0, "id", "name");
		// The filled filter row stays, and both picks are appended behind it, giving three rows.
		assertEquals(Arrays.asList("id", "id", "name"), column(v, "filters", "filter_column"));
		assertEquals("NAME-STRING", v.getEntryEntity("filters").get(2).getString("filter_label"));
	}
}
