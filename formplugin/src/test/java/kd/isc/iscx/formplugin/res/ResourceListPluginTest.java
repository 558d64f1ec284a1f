/*
 * Drives the resource list form through the FormView test host and checks what its plugin shows,
 * lists and opens for each menu type, row and tenant. The helpers work as a chain: list opens the
 * form in view status, rows reads one column of its grid, last takes the show parameter of the
 * child form opened most recently, and params pulls that parameter's custom values in the order
 * asked. ofOtherTenant switches the request context around a single creation call only. Later
 * steps in each test find child forms by their index, so the order of operations inside a test
 * matters.
 */
package kd.isc.iscx.formplugin.res;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.ResourceUtil;

class ResourceListPluginTest {
	/**
	 * A null menu opens the list without the menu_iscx_res_type parameter, which the tests use as
	 * the unfiltered list; any other value narrows both the rows and the toolbar to that menu.
	 */
	static FormView list(String menu) {
		return FormView.open("iscx_resource", menu == null ? map() : map("menu_iscx_res_type", menu), OperationStatus.VIEW);
	}

	/** The column values of the rows of a list form. */
	static List<String> rows(FormView list, String column) {
		List<String> values = new ArrayList<String>();
		// Reads page 0 with a size of 100000, which in these tests covers the whole list; values
		// keep grid order.
		for (DynamicObject o : list.<BillList>getControl("billlistap").getData(0, 100000)) {
			values.add(o.getString(column));
		}
		return values;
	}

	static FormShowParameter last(FormView v) {
		// Needs at least one child form open; children are kept in opening order, so the last one
		// is what the latest click or operation showed.
		return v.getChildren().get(v.getChildren().size() - 1).getFormShowParameter();
	}

	static List<Object> params(FormShowParameter p, String... keys) {
		// Values keep the order of the keys, so a test can compare them against one Arrays.asList
		// in a single assertion.
		List<Object> values = new ArrayList<Object>();
		for (String key : keys) {
			values.add(p.getCustomParam(key));
		}
		return values;
	}

	static long ofOtherTenant(String type, String number, Map<String, Object> details) {
		// Creates under tenant "other" with id 2; the finally block resets the context to null so
		// the following steps run under the default context even if creation throws.
		RequestContext.set(new RequestContext("other", 2));
		try {
			return resource(type, number, details);
		} finally {
			RequestContext.set(null);
		}
	}

	@Test
	void toolbarRowsAndTestButtonFollowTheMenu() {
		// The struct model and the value map differ in whether they support testing, which the
		// test button checks at the end.
		long model = resource("DataModel.Struct", unique("m"), model(field("a", "STRING", true)));
		long vc = resource("ValueConvert.ValueMap", unique("vc"), map("value_mapping", Arrays.asList(map("src_value", "a", "tar_value", "b"))));
		FormView flows = list("DataWeaver.DataFlow");
		// The data flow menu shows the guide and trigger list buttons but not frommetadata or
		// test_btn; the event menu shows none of frommetadata, dataflow_guide or show_triggerlist.
		assertTrue(flows.isVisible("dataflow_guide") && flows.isVisible("show_triggerlist"));
		assertFalse(flows.isVisible("frommetadata") || flows.isVisible("test_btn"));
		FormView events = list("EventModel");
		assertFalse(events.isVisible("frommetadata") || events.isVisible("dataflow_guide") || events.isVisible("show_triggerlist"));
		FormView models = list("DataModel");
		assertTrue(models.isVisible("frommetadata"));
		assertFalse(models.isVisible("dataflow_guide"));
		List<String> types = rows(models, "type.number");
		// The menu acts as a type prefix, so every row's type number starts with "DataModel.";
		// size >= 2 needs at least one more model row besides the one made above.
		assertTrue(types.stream().allMatch(t -> t.startsWith("DataModel.")) && types.size() >= 2, types.toString());

		FormView all = list(null);
		assertTrue(rows(all, "id").containsAll(Arrays.asList(String.valueOf(model), String.valueOf(vc))));
		// test_btn follows the clicked row: it shows for the value map and hides again once the
		// struct model is clicked.
		all.clickRow(vc);
		assertTrue(all.isVisible("test_btn"));
		all.clickRow(model);
		assertFalse(all.isVisible("test_btn"));
	}

	@Test
	void hyperlinkAndCopyCaptionsFollowTenantAndType() {
		long mine = resource("DataExtract.DataQuery", unique("q"), map());
		long query = ofOtherTenant("DataExtract.DataQuery", unique("q"), map());
		long filter = ofOtherTenant("DataWeaver.DataFilter", unique("f"), map());
		String flowName = unique("df");
		long flow = resource("DataWeaver.DataFlow", flowName, map());
		FormView list = list(null);
		// Each case holds an id, the expected caption, readOnly and isExtensible: a query of this
		// tenant opens editable, the other tenant's query opens as an extension and its filter
		// opens read-only. is_copy is false for every hyperlink open.
		Object[][] cases = { { mine, "修改 - 数据查询", false, false }, { query, "扩展 - 数据查询", false, true },
				{ filter, "查看 - 数据过滤", true, false } };
		for (Object[] c : cases) {
			list.clickHyperLink("number", c[0]);
			FormShowParameter p = last(list);
			assertEquals(c[1], p.getCaption());
			assertEquals(Arrays.asList(c[0], c[2], c[3], false), params(p, "id", "readOnly", "isExtensible", "is_copy"));
			// Every editor opened from the list reports back through the refresh_list callback.
			assertEquals("refresh_list", p.getCloseCallBack());
		}
		// copy_model on the selected filter opens the same editor with a copy caption and is_copy
		// set to true.
		list.selectRows(filter);
		list.invokeOperation("copy_model");
		assertEquals("复制 - 数据过滤", last(list).getCaption());
		assertEquals(Boolean.TRUE, last(list).getCustomParam("is_copy"));
		// A data flow opens in its diagram form in a new main tab instead of the modal editor, and
		// its caption ends with the flow name.
		list.clickHyperLink("number", flow);
		assertEquals("iscx_res_df_flow_diagram", last(list).getFormId());
		assertEquals(ShowType.MainNewTabPage, last(list).getOpenStyle().getShowType());
		assertEquals("修改 - 数据流 : " + flowName, last(list).getCaption());

		// The editor returns the saved id: the list refreshes; closed without one it does not.
		list.clickHyperLink("number", mine);
		// Closes the editor with no return data.
		list.getChildren().get(list.getChildren().size() - 1).closeWith(null);
		assertFalse(list.getOperations().contains("refresh"));
		list.clickHyperLink("number", mine);
		FormView editor = list.getChildren().get(list.getChildren().size() - 1);
		editor.invokeOperation("save");
		assertTrue(editor.isClosed());
		// The operation log holds copy_model from earlier and a single refresh, from the save
		// rather than the null close.
		assertEquals(Arrays.asList("copy_model", "refresh"), list.getOperations());
	}

	@Test
	void operationsOnTheSelectedResource() {
		long model = resource("DataModel.Struct", unique("m"), model(field("a", "STRING", true)));
		long vc = resource("ValueConvert.ValueMap", unique("vc"), map("value_mapping", new ArrayList<Object>()));
		// The filter references the model through data_model, which is what makes it appear in the
		// model's topology list below.
		long user = resource("DataWeaver.DataFilter", unique("f"), map("data_model", ref(model)));
		long flow = resource("DataWeaver.DataFlow", unique("df"), map());
		// The trigger points at the flow through data_flow, so the flow's trigger list should show
		// exactly this trigger.
		long trigger = save("iscx_data_flow_trigger", "number", unique("tr"), "name", "T", "data_flow", flow);
		FormView list = list(null);
		list.selectRows(model);
		list.invokeOperation("parse_test");
		list.invokeOperation("test");
		// Neither operation opens a child form on a struct model; they only add a success carrying
		// the parsed resource's string form and a tip, so the child indices below start at 0.
		assertEquals("[success: 解析成功，资源是：" + ResourceUtil.getResource(model) + ", tip: 不支持测试]", list.getNotifications().toString());
		list.invokeOperation("topology");
		// The topology caption carries the model id, and the form gets the id and type number as
		// parameters.
		assertEquals("资源拓扑 - 结构模型（" + model + "）", last(list).getCaption());
		assertEquals(Arrays.asList(model, "DataModel.Struct"), params(last(list), "id", "type"));
		list.invokeOperation("topology_list");
		// Child 1 is the topology list (child 0 is the topology view); it holds only the filter
		// that references the model.
		assertEquals(Arrays.asList(String.valueOf(user)), rows(list.getChildren().get(1), "id"));
		list.selectRows(vc);
		list.invokeOperation("test");
		assertEquals("iscx_res_vc_test", last(list).getFormId());
		assertEquals(Arrays.asList((Object) vc), params(last(list), "id"));
		list.selectRows(flow);
		list.invokeOperation("show_triggerlist");
		// Children so far are topology, topology list and the value map test, so index 3 is the
		// trigger list.
		assertEquals(Arrays.asList(String.valueOf(trigger)), rows(list.getChildren().get(3), "id"));

		list.invokeOperation("dataflow_guide");
		assertEquals(Arrays.asList("iscx_guide_step", ShowType.MainNewTabPage), Arrays.asList(last(list).getFormId(), last(list).getOpenStyle().getShowType()));
		String guide = unique("g");
		// Child 4 is the guide step form; closing it with a map saves an iscx_guide_resource with
		// that number whose guidedata_tag holds the returned values as JSON.
		list.getChildren().get(4).closeWith(map("number", guide, "name", "G", "guide_type", "metadata"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle("iscx_guide_resource", "guidedata_tag", new QFilter[] { new QFilter("number", "=", guide) });
		assertTrue(saved.getString("guidedata_tag").contains("\"guide_type\":\"metadata\""));
	}

	@Test
	void selectTypeOpensTheChosenNewForm() {
		FormView list = list("DataExtract");
		list.invokeOperation("select_type");
		FormView selector = list.getChildren().get(0);
		// The selector gets the list's menu passed on and reports back through the select_resource
		// callback.
		assertEquals(Arrays.asList("iscx_resource_type_select", "DataExtract", "select_resource"), Arrays.asList(selector.getFormShowParameter().getFormId(),
				selector.getFormShowParameter().getCustomParam("menu_iscx_res_type"), selector.getFormShowParameter().getCloseCallBack()));
		selector.selectRows("DataExtract.DataQuery");
		selector.invokeOperation("next");
		// next closes the selector with the chosen type's form id, and the list opens that form as
		// child 1, modal and in ADDNEW status.
		FormView editor = list.getChildren().get(1);
		assertEquals(Arrays.asList("iscx_res_dp_query", ShowType.Modal, OperationStatus.ADDNEW), Arrays.asList(editor.getFormShowParameter().getFormId(),
				editor.getFormShowParameter().getOpenStyle().getShowType(), editor.getStatus()));
		list.invokeOperation("select_type");
		// Returning the data flow diagram form id instead opens it in a new main tab with a
		// timeStamp parameter.
		list.getChildren().get(2).closeWith("iscx_res_df_flow_diagram");
		assertEquals(ShowType.MainNewTabPage, last(list).getOpenStyle().getShowType());
		assertNotNull(last(list).getCustomParam("timeStamp"));
	}
}
