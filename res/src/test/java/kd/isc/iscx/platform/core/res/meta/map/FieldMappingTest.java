/*
 * Runs field and script mapping resources directly on an in-memory source record and checks either
 * the assembled target or the error text. models() creates the shared input and output struct
 * models and a value converter once for the class. item() builds one mapping entry, and mapping()
 * wraps entries in a fresh FieldMapping resource and applies it to one fixed source record. The
 * tests depend on that record's values: a nested customer, three lines, a status that converts and
 * a "bad" list that does not.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.Fixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/** Field and script mappings run standalone, as the mapping editors' tests run them. */
class FieldMappingTest {
	/**
	 * Resource ids set once by models() before any test and read by item() and mapping().
	 */
	private static long input, output, converter;

	@BeforeAll
	static void models() {
		input = resource("DataModel.Struct", unique("m_src"), model());
		output = resource("DataModel.Struct", unique("m_tar"), model());
		// The converter table maps "2" to "20", "5" to "1" and "3" to "30"; "7" is deliberately
		// absent, which the failure test relies on.
		converter = resource("ValueConvert.ValueMap", unique("vc"), map("value_mapping", Arrays.asList(map("src_value", "2", "tar_value", "20"),
				map("src_value", "5", "tar_value", "1"), map("src_value", "3", "tar_value", "30"))));
	}

	/** An entry: target column, source column, fixed value, then optional aggr_fn and converter. */
	private static Map<String, Object> item(String tar, String src, String fixed, Object... more) {
		Map<String, Object> item = map("tar_column", tar, "src_column", src, "fixed_value", fixed);
		// The first extra argument becomes aggr_fn, even when it is null; any later extra
		// argument, whatever its value, only switches on vc_rule with a ref to the shared
		// converter, so item(t, s, null, null, "vc") converts without aggregating.
		for (int i = 0; i < more.length; i++) {
			item.put(i == 0 ? "aggr_fn" : "vc_rule", i == 0 ? more[i] : ref(converter));
		}
		return item;
	}

	@SafeVarargs
	private static Map<String, Object> mapping(Map<String, Object>... items) {
		// Each call saves a new resource under a unique number, so entries never leak between
		// tests; getResource turns the saved id into the runtime FieldMapping.
		FieldMapping res = (FieldMapping) ResourceUtil.getResource(resource("DataMapping.FieldMapping", unique("fm"),
				map("input", ref(input), "output", ref(output), "mapping_entries", Arrays.asList(items))));
		// Traced by the tests: id 7 and both "bad" values (the number 7 and the string "7") miss
		// the converter table, status "5" converts to "1", and lines.qty holds 2, 5, 3.
		Map<String, Object> src = map("id", 7, "customer", map("number", "C1"), "status", "5",
				"lines", Arrays.asList(map("qty", 2, "unit", "a"), map("qty", 5, "unit", "b"), map("qty", 3, "unit", "c")),
				"bad", Arrays.asList(map("v", 7), map("v", "7")));
		// Both connection arguments are null because these entries only read the in-memory record.
		return FieldMappingApplication.mapping(res, null, null, src);
	}

	@Test
	void fieldMappingAssemblesTheTargetRecord() {
		// "title" is listed first but reads the assembled target; entries without a target or a value are skipped.
		Map<String, Object> tar = mapping(item("title", null, "<%tar.code + '/' + tar.kind%>"), item("code", "id", null),
				item("customer_no", "customer.number", null), item("kind", null, "SO"), item("label", null, "<%src.customer.number + '-' + src.id%>"),
				item("items.qty", "lines.qty", null), item("items.unit", "lines.unit", null), item("tags.value", null, "x"),
				item("tags.value", null, "y"), item(null, "id", null), item("skipped", null, null), item("total", "lines.qty", null, "SUM"),
				item("count", "lines.qty", null, "count"), item("max", "lines.qty", null, "MAX"), item("min", "lines.qty", null, "MIN"),
				item("status_value", "status", null, null, "vc"));
		// Traced: total is 2+5+3 = 10 as a BigDecimal, count 3, max 5, min 2, status "5" becomes
		// "1", and title is "7/SO" because it is built after code and kind; lines map element by
		// element to items, the two fixed tags.value entries give two tags, and entries with no
		// target or no value leave no key.
		assertEquals(map("code", 7, "customer_no", "C1", "kind", "SO", "label", "C1-7",
				"items", Arrays.asList(map("qty", 2, "unit", "a"), map("qty", 5, "unit", "b"), map("qty", 3, "unit", "c")),
				"tags", Arrays.asList(map("value", "x"), map("value", "y")), "total", new BigDecimal(10), "count", 3, "max", 5, "min", 2,
				"status_value", "1", "title", "7/SO"), tar);
	}

	@Test
	void aggregationsRunBeforeOrAfterTheConverterOrRefuseIt() {
		// MAX and MIN pick among the source values, then convert; SUM adds the converted values.
		assertEquals(map("max", "1", "min", "20", "sum", new BigDecimal(51), "rows", Arrays.asList(map("qty", "20"), map("qty", "1"), map("qty", "30"))),
				mapping(item("max", "lines.qty", null, "MAX", "vc"), item("min", "lines.qty", null, "MIN", "vc"),
						item("sum", "lines.qty", null, "SUM", "vc"), item("rows.qty", "lines.qty", null, null, "vc")));
		// COUNT combined with a converter is refused outright rather than counting converted
		// values.
		IscBizException e = assertThrows(IscBizException.class, () -> mapping(item("count", "lines.qty", null, "COUNT", "vc")));
		assertTrue(e.getMessage().contains("聚合运算（COUNT）不能与值转换规则一起使用"), e.getMessage());
	}

	@Test
	void aConverterFailureIsCachedAndReportedOnce() {
		// "7" is not in the table: the failure of its three conversions is reported once, beside a script error.
		IscBizException e = assertThrows(IscBizException.class, () -> mapping(item("a", "id", null, null, "vc"),
				item("b", "bad.v", null, null, "vc"), item("c", null, "<%src.nothing.x%>"), item("d", "status", null, null, "vc")));
		// One line per distinct failure: id 7 and the two "bad" values all miss the table as "7"
		// and share one line, the script error gets the second, and status "5" converts cleanly.
		String[] lines = e.getMessage().split("\n");
		assertEquals(2, lines.length, e.getMessage());
		assertTrue(lines[0].contains("值“7”在值转换规则") && lines[1].contains("字段映射失败，字段：<%src.nothing.x%> -> c"), e.getMessage());
	}

	@Test
	void scriptMappingRunsDefaultThenExtensionScript() {
		// The extension script reads tar.code, which only the default script sets, so the expected
		// name proves the default script runs first.
		ScriptMapping res = (ScriptMapping) ResourceUtil.getResource(resource("DataMapping.ScriptMapping", unique("sm"), map("input", ref(input),
				"output", ref(output), "depends", Collections.emptyList(), "default_script_tag",
				"tar.code = 'C' + src.id; tar.lines = [{qty: src.qty}];", "ext_script_tag",
				"tar.name = tar.code + ':' + src.name + String.fromCharCode($src.getQuot()); tar.$ignored = true;")));
		// The same connection serves as both source and target and is closed by
		// try-with-resources.
		try (ConnectionWrapper cn = Connector.get(Fixture.connector("t4_map")).getConnection()) {
			List<?> lines = Collections.singletonList(map("qty", 2));
			// The expected name ends in a double quote, the character the extension script builds
			// from $src.getQuot(); the "$ignored" key assigned by the script is kept in the
			// result.
			assertEquals(map("code", "C7", "lines", lines, "name", "C7:n\"", "$ignored", true),
					ScriptMappingApplication.doMapping(res, cn, cn, map("id", 7, "name", "n", "qty", 2)));
		}
	}
}
