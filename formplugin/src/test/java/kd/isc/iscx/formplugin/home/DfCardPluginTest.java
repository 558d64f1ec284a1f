/*
 * Opens the home page in view mode and checks its licence tip and arrow images. It then clicks
 * every resource menu label and checks each resource list it opens. Last, it clicks the connector
 * label and checks that the connector list leaves out a record saved without a number.
 */
package kd.isc.iscx.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.platform.core.res.Fixture;

class DfCardPluginTest {
	@Test
	void cardShowsLicenceTipArrowsAndOpensLists() {
		FormView home = FormView.open("iscx_home", new HashMap<String, Object>(), OperationStatus.VIEW);
		// The licence is expired here, so the page raises this tip when it opens.
		assertEquals("[tip: 集成云许可已过期。]", home.getNotifications().toString());
		// The arrow image URL is built from the local address, port 8080 and the static resource
		// path.
		String arrow = "http://" + NetUtil.getLocalAddress() + ":8080/kingdee/isc/iscx_static/home_arrow.png";
		assertEquals(arrow, home.getValue("arrow_right"));
		assertEquals(arrow, home.getValue("arrow_right1"));

		// Each row gives a label key, the menu type expected as the list's custom parameter, and
		// the expected caption. Two labels both lead to DataModel.
		String[][] labels = { { "label_datamodel", "DataModel", "数据模型" }, { "label_datamodel1", "DataModel", "数据模型" },
				{ "label_dataextract", "DataExtract", "数据提取" }, { "label_dataweaver", "DataWeaver", "数据编织" },
				{ "label_dataload", "DataLoad", "数据加载" }, { "label_evt_model", "EventModel", "事件模型" },
				{ "label_mapping", "DataMapping", "数据映射" }, { "label_vc", "ValueConvert", "值转换" } };
		for (int i = 0; i < labels.length; i++) {
			home.click(labels[i][0]);
			// Children pile up in click order, so the i-th click's list is child i.
			FormView list = home.getChildren().get(i);
			assertTrue(list.getFormShowParameter() instanceof ListShowParameter);
			assertEquals("iscx_resource", list.getFormShowParameter().getFormId());
			assertEquals(labels[i][2], list.getFormShowParameter().getCaption());
			assertEquals(labels[i][1], list.getFormShowParameter().getCustomParam("menu_iscx_res_type"));
			assertEquals(ShowType.MainNewTabPage, list.getFormShowParameter().getOpenStyle().getShowType());
		}

		Fixture.connector(Fixture.unique("card"));
		// This connector has no number and should not appear in the list.
		Fixture.save("iscx_connector", "name", "no number");
		home.click("label_conn");
		// The connector list opens after the eight resource lists, so it is child eight.
		FormView conns = home.getChildren().get(labels.length);
		assertEquals("iscx_connector", conns.getFormShowParameter().getFormId());
		BillList list = conns.getControl("billlistap");
		// No listed row lacks a number, and at least the numbered connector saved above is
		// present.
		assertTrue(list.getData(0, 1000).stream().allMatch(r -> r.getString("number") != null));
		assertTrue(list.getData(0, 1000).size() >= 1);
	}
}
