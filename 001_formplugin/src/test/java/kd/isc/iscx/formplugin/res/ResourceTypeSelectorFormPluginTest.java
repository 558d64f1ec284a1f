package kd.isc.iscx.formplugin.res;

import static kd.isc.iscx.platform.core.res.Fixture.COMMON_ROOT;
import static kd.isc.iscx.platform.core.res.Fixture.SOLUTION_ROOT;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;

class ResourceTypeSelectorFormPluginTest {
	private static List<String> groups(Map<String, Object> params) {
		FormView view = FormView.open("iscx_resource_type_select", params, OperationStatus.ADDNEW);
		List<String> groups = new ArrayList<String>();
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			groups.add(row.getString("group_code"));
		}
		return groups;
	}

	@Test
	void theGroupsAreThoseOfTheTypesTheCatalogKindMayHoldInPriorityOrder() {
		assertEquals(Arrays.asList("ALL", "DataModel", "DataWeaver", "DataMapping", "ValueConvert", "DataLoad"),
				groups(map("catalog", COMMON_ROOT)));
		assertEquals(Arrays.asList("ALL", "DataModel", "DataExtract", "DataWeaver", "DataMapping", "EventModel",
				"ValueConvert", "DataLoad"), groups(map()));
		// A menu type keeps the groups of the types it prefixes, without the "ALL" row.
		assertEquals(Arrays.asList("EventModel"), groups(map("catalog", SOLUTION_ROOT, "menu_iscx_res_type", "EventModel")));
	}
}
