/*
 * Checks the resource type selector: a card entry of group rows whose selection narrows the list
 * of types below it, the search box, and the menu, catalog and group parameters passed in. It also
 * checks the next operation, which closes the form with the form id of exactly one selected type.
 * groups reads each card row's group_code in entry order so whole orderings can be compared, and
 * rows is shared with the list test.
 */
package kd.isc.iscx.formplugin.res;

import static kd.isc.iscx.formplugin.res.ResourceListPluginTest.rows;
import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ResourceTypeSelectorFormPluginTest {
	private static List<String> groups(FormView v) {
		List<String> groups = new ArrayList<String>();
		for (DynamicObject row : v.getEntryEntity("entryentity")) {
			groups.add(row.getString("group_code"));
		}
		return groups;
	}

	@Test
	void groupsClicksAndSearchFilterTheTypes() {
		FormView all = FormView.open("iscx_resource_type_select", map(), OperationStatus.ADDNEW);
		// With no parameters the ALL row comes first and the groups follow in a fixed order; a
		// group's index in this list is the row index that clickEntryHyperLink and getSelectRows
		// use below.
		assertEquals(Arrays.asList("ALL", "DataModel", "DataExtract", "DataWeaver", "DataMapping", "EventModel",
				"ValueConvert", "DataLoad"), groups(all));
		// Under ALL every resource type is listed: the null filter loads all iscx_resource_type
		// rows, so the counts must be equal.
		assertEquals(BusinessDataServiceHelper.load("iscx_resource_type", "number", null).length, rows(all, "number").size());
		assertEquals("数据模型", rows(all, "group").get(0));
		// The first type's icon URL ends with a logo path named by its type number.
		assertTrue(rows(all, "icon_url").get(0).endsWith("/kingdee/isc/isc_res_type_logo/DataModel.Entity.png"));
		// Index 2 is DataExtract; clicking its link leaves only its three types, in this order.
		all.clickEntryHyperLink("entryentity", "typegroup", 2);
		assertEquals(Arrays.asList("DataExtract.DataQuery", "DataExtract.ScriptQuery", "DataExtract.ScriptReader"), rows(all, "number"));
		// The search stays inside the selected group, and "QUERY" in upper case still keeps
		// DataQuery and ScriptQuery while dropping ScriptReader.
		all.search("searchap", "QUERY");
		assertEquals(Arrays.asList("DataExtract.DataQuery", "DataExtract.ScriptQuery"), rows(all, "number"));

		// A menu type drops the ALL row; the catalog's kind keeps only the types flagged for it.
		long module = save("iscx_catalog", "number", unique("c"), "name", "C", "type", "Module", "parent", MODULE_ROOT);
		FormView inModule = FormView.open("iscx_resource_type_select", map("menu_iscx_res_type", "DataWeaver", "catalog", module), OperationStatus.ADDNEW);
		// With the DataWeaver menu only that group row remains, and the module catalog admits
		// DataFilter but not DataFlow.
		assertEquals(Arrays.asList("DataWeaver"), groups(inModule));
		assertEquals(Arrays.asList("DataWeaver.DataFilter"), rows(inModule, "number"));
		inModule.search("searchap", "flow");
		// DataFlow is already excluded by the catalog, so searching for it leaves the list empty.
		assertEquals(Collections.emptyList(), rows(inModule, "number"));
		FormView inSolution = FormView.open("iscx_resource_type_select", map("menu_iscx_res_type", "DataWeaver", "catalog", SOLUTION_ROOT), OperationStatus.ADDNEW);
		// The solution root admits both DataWeaver types that the module catalog narrowed to one.
		assertEquals(Arrays.asList("DataWeaver.DataFilter", "DataWeaver.DataFlow"), rows(inSolution, "number"));
		FormView common = FormView.open("iscx_resource_type_select", map("catalog", COMMON_ROOT), OperationStatus.ADDNEW);
		// The common root drops the whole EventModel group row, not only its types.
		assertFalse(groups(common).contains("EventModel"));
		// A group parameter selects its row and narrows the list to its types.
		FormView extract = FormView.open("iscx_resource_type_select", map("group", "DataExtract"), OperationStatus.ADDNEW);
		// Without a menu the ALL row stays, so DataExtract keeps row index 2 as in the full group
		// list.
		assertArrayEquals(new int[] {2}, ((CardEntry)extract.getControl("entryentity")).getSelectRows());
		assertEquals(Arrays.asList("DataExtract.DataQuery", "DataExtract.ScriptQuery", "DataExtract.ScriptReader"), rows(extract, "number"));
	}

	@Test
	void nextReturnsTheNewFormOfExactlyOneType() {
		FormView v = FormView.open("iscx_resource_type_select", map(), OperationStatus.ADDNEW);
		v.invokeOperation("next");
		v.selectRows("DataModel.Struct", "DataWeaver.DataFilter");
		v.invokeOperation("next");
		// Both a selection of none and a selection of two add the same error and keep the form
		// open.
		assertEquals("[error: 请先选择一种类型。, error: 请先选择一种类型。]", v.getNotifications().toString());
		assertFalse(v.isClosed());
		v.selectRows("DataWeaver.DataFilter");
		v.invokeOperation("next");
		assertTrue(v.isClosed());
		// With exactly one type selected the form closes and returns that type's editor form id.
		assertEquals("iscx_res_dw_filter", v.getReturnData());
	}
}
