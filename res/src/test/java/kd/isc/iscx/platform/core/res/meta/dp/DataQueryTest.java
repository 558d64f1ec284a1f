/*
 * Checks what a DataQuery takes from its details: which output fields are required, the sort
 * order, and the filter values. Fixed values are parsed into lists or compiled into scripts when
 * written as <%...%>, and other text is kept as is. It also checks the rule that the timestamp
 * field must belong to the output model. Queries are built both through a stored resource and by
 * calling ResourceType.parse directly.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

class DataQueryTest {
	private static final long EMPTY_QUERY_PARAMS = 1101;

	/**
	 * Output table with a primary key "id", a timestamp "ts", a plain "name" and a list struct
	 * "lines" holding "qty".
	 */
	private static long table() {
		return resource("DataModel.Table", unique("t"), model(field("id", "LONG", true), field("ts", "DATETIME", false),
				field("name", "STRING", false), map("name", "lines", "data_type", "STRUCT", "is_list", true, "fields",
						Arrays.asList(field("qty", "DECIMAL", false)))));
	}

	private static Map<String, Object> details(long input, long output, String tsField) {
		return map("input", ref(input), "output", ref(output), "ts_field", tsField);
	}

	@Test
	void parsesRequiredFieldsOrderAndCompiledFilterValues() {
		long table = table();
		Map<String, Object> details = details(EMPTY_QUERY_PARAMS, table, "ts");
		// The third entry has no "field_name". The required map asserted below has no entry for
		// it.
		details.put("result_fields", Arrays.asList(map("field_name", "name"), map("field_name", "lines.qty"), map()));
		details.put("order_by_fields", Arrays.asList(map("sort_field", "ts", "sort_mode", "desc")));
		// Three fixed filter values: a JSON list, a <%...%> script and plain text. Each is checked
		// below in its parsed form.
		details.put("filters", Arrays.asList(map("filter_column", "id", "filter_value_fixed", "[1, 2]"),
				map("filter_column", "id", "filter_value_fixed", "<%params.n + 1%>"),
				map("filter_column", "name", "filter_value_fixed", "x")));
		DataQuery q = (DataQuery) ResourceUtil.getResource(resource("DataExtract.DataQuery", unique("q"), details));

		// Only "name" and "lines.qty" are listed, yet "id", the primary key, is also required. The
		// timestamp "ts" is not added. The dotted path becomes a nested map.
		assertEquals(map("id", 1, "lines", map("qty", 1), "name", 1), q.getRequired());
		assertEquals(Arrays.asList(new Pair<String, String>("ts", "desc")), q.getOrderBy());
		List<Map<String, Object>> filters = q.getFilters();
		assertEquals(Arrays.asList(1L, 2L), filters.get(0).get("filter_value_fixed"));
		// The script value is compiled, not evaluated during parsing: with params.n = 1 it gives
		// 2.
		assertEquals(2, ((Script) filters.get(1).get("filter_value_fixed")).eval(map("params", map("n", 1))));
		assertEquals("x", filters.get(2).get("filter_value_fixed"));

		// Without result fields every output field is required, entry fields nested.
		DataQuery all = (DataQuery) ResourceType.get("DataExtract.DataQuery").parse(2, "q2", "Q", details(EMPTY_QUERY_PARAMS, table, "ts"));
		// With no result fields, all four output fields are required, and "lines" is nested with
		// its "qty".
		assertEquals(map("id", 1, "ts", 1, "name", 1, "lines", map("qty", 1)), all.getRequired());
	}

	@Test
	void theTimestampFieldMustBeAFieldOfTheOutput() {
		long input = resource("DataModel.Struct", unique("s"), model(field("code", "STRING", false)));
		long table = table();
		ResourceType type = ResourceType.get("DataExtract.DataQuery");
		// "code" exists only in the input struct, not in the output table, so the parse fails. A
		// missing ts_field fails in the same way.
		assertThrows(IllegalArgumentException.class, () -> type.parse(1, "q", "Q", details(input, table, "code")));
		assertThrows(IllegalArgumentException.class, () -> type.parse(1, "q", "Q", details(input, table, null)));
	}
}
