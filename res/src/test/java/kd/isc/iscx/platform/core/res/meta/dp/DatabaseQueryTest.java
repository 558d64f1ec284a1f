/*
 * Runs DataQuery resources against an H2 source: tables and views are read with generated SQL, and
 * entities through the connection's entity query. Filters, brackets, links, sort order and
 * result-field narrowing are checked on the rows that come back. The @BeforeAll step creates the
 * tables once and fills the static ids that every test shares. run gives the reader's label, its
 * total count and then each row, and ids reduces that to the ids a filter selects.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.Fixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/** DataQuery over a JDBC connector: DatabaseQuery for tables and views, EntityQuery for entities. */
class DatabaseQueryTest {
	/**
	 * Set once in source() and read by every test, so the tests depend on that setup having run
	 * first.
	 */
	private static long connector, table, params;

	@BeforeAll
	static void source() throws Exception {
		// The same columns serve three tables: t_order, one whose name starts with a digit, and
		// one with a colon in its name.
		String cols = "(id BIGINT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10,2), status VARCHAR(2), note VARCHAR(9), modify_time TIMESTAMP)";
		try (Connection cn = Fixture.source("t4_query")) {
			// t_order rows are 1 apple 10 A, 2 banana 20 B note x, 3 cherry 30 A, 4 date 40 C note
			// y, and 5 apricot 50 B. Notes are NULL for 1, 3 and 5. The digit table copies ids 1
			// and 2, and the colon table copies ids 4 and 5.
			Fixture.execute(cn, "CREATE TABLE t_order" + cols, "CREATE TABLE \"9t_order\"" + cols, "CREATE TABLE \"src:order\"" + cols,
					"INSERT INTO t_order VALUES (1,'apple',10,'A',NULL,NOW()), (2,'banana',20,'B','x',NOW()), (3,'cherry',30,'A',NULL,NOW()),"
							+ " (4,'date',40,'C','y',NOW()), (5,'apricot',50,'B',NULL,NOW())",
					"INSERT INTO \"9t_order\" SELECT * FROM t_order WHERE id < 3", "INSERT INTO \"src:order\" SELECT * FROM t_order WHERE id > 3");
		}
		connector = Fixture.connector("t4_query");
		// The model's number is used as the table name, as the generated "FROM t_order" shows.
		table = dataModel("DataModel.Table", "t_order");
		params = resource("DataModel.Struct", Fixture.unique("q_params"), model(field("min", "DECIMAL", false)));
	}

	/**
	 * Every model gets the six t_order columns, with "id" as the key. The extra pairs are merged
	 * last, for example the "sql" of a view.
	 */
	private static long dataModel(String type, String number, Object... more) {
		Map<String, Object> details = model(field("id", "LONG", true), field("name", "STRING", false), field("amount", "DECIMAL", false),
				field("status", "STRING", false), field("note", "STRING", false), field("modify_time", "DATETIME", false));
		details.putAll(map(more));
		return resource(type, number, details);
	}

	/**
	 * A null resultFields selects all output fields, and a null orderBy adds no ORDER BY. The
	 * timestamp field is always modify_time.
	 */
	private static DataQuery query(long output, List<?> resultFields, List<?> orderBy, Map<?, ?>... filters) {
		return (DataQuery) ResourceUtil.getResource(resource("DataExtract.DataQuery", Fixture.unique("q"), map("input", ref(params),
				"output", ref(output), "ts_field", "modify_time", "result_fields", resultFields, "order_by_fields", orderBy, "filters",
				Arrays.asList(filters))));
	}

	/** The reader's label, its total, then the rows. */
	private static List<Object> run(DataQuery query, Map<String, Object> params) {
		return run(connector, query, params);
	}

	/**
	 * The connection is opened through the Connector runtime, and try-with-resources closes it
	 * after the reader. The reader's toString is the SQL for tables and views, and
	 * "<number>-ENTITY-QUERY" for entities.
	 */
	private static List<Object> run(long connector, DataQuery query, Map<String, Object> params) {
		try (ConnectionWrapper cn = Connector.get(connector).getConnection()) {
			ObjectReader<? extends Map<String, Object>> reader = query.invoke(null, cn, params, 100);
			List<Object> result = new ArrayList<Object>(Arrays.asList(reader.toString(), reader.getTotalCount()));
			for (Map<String, Object> row; (row = reader.read()) != null;) {
				result.add(row);
			}
			reader.close();
			return result;
		}
	}

	/** The ids a filter on t_order selects, in id order. */
	private static List<Object> ids(Map<?, ?>... filters) {
		List<Object> ids = new ArrayList<Object>();
		// Always sorted by id with min = 30. The first two elements, the label and the total, are
		// skipped.
		List<Object> result = run(query(table, null, Arrays.asList(map("sort_field", "id")), filters), map("min", 30));
		for (Object row : result.subList(2, result.size())) {
			ids.add(((Map<?, ?>) row).get("id"));
		}
		return ids;
	}

	/**
	 * The extra pairs add keys such as "filter_link" and the bracket keys to the filter.
	 */
	private static Map<String, Object> cond(String column, String compare, Object value, Object... more) {
		Map<String, Object> f = map("filter_column", column, "filter_compare", compare, "filter_value_fixed", value);
		f.putAll(map(more));
		return f;
	}

	@Test
	void tableQueryBindsFilterValuesAndNarrowsRowsToTheOutputModel() {
		// min - 10 = 20, so amount >= 20 keeps ids 2 to 5, and status A or B then leaves 2, 3 and
		// 5, which come back as 5, 3, 2 in descending order. Each row holds only "name" plus the
		// key "id", and each value is bound as a "?" parameter.
		DataQuery query = query(table, Arrays.asList(map("field_name", "name")), Arrays.asList(map("sort_field", "id", "sort_mode", "desc")),
				cond("amount", ">=", "<%min - 10%>"), cond("status", "in", "[\"A\",\"B\"]"));
		assertEquals(Arrays.asList("SELECT \"id\", \"name\" FROM t_order WHERE \"amount\" >= ?  AND \"status\" in(?, ?) ORDER BY \"id\" DESC", 3,
				map("id", 5L, "name", "apricot"), map("id", 3L, "name", "cherry"), map("id", 2L, "name", "banana")), run(query, map("min", 30)));
	}

	@Test
	void viewQueryRunsOverTheViewSql() {
		// The view SQL keeps a trailing semicolon, which the view name drops before the query
		// wraps it.
		long view = dataModel("DataModel.View", Fixture.unique("v_order"), "sql", "SELECT * FROM t_order WHERE status = 'A';");
		// Of the status A rows, amounts 10 and 30, only id 3 passes amount > 15. The amount comes
		// back as BigDecimal "30.00" from DECIMAL(10,2).
		List<Object> result = run(query(view, Arrays.asList(map("field_name", "amount")), null, cond("amount", ">", 15)), null);
		assertEquals(Arrays.asList(1, map("id", 3L, "amount", new BigDecimal("30.00"))), result.subList(1, result.size()));
	}

	@Test
	void entityQueryGoesThroughTheConnectionFactory() {
		long entity = dataModel("DataModel.Entity", "t_order");
		// Name starting with "ap" gives ids 1 and 5, OR status C gives id 4. Ordered by amount
		// with an upper-case "DESC", that is 5, 4, 1.
		assertEquals(Arrays.asList("t_order-ENTITY-QUERY", 3, map("id", 5L, "status", "B"), map("id", 4L, "status", "C"),
				map("id", 1L, "status", "A")), run(query(entity, Arrays.asList(map("field_name", "status")),
						Arrays.asList(map("sort_field", "amount", "sort_mode", "DESC")), cond("name", "STARTS_WITH", "ap", "filter_link", "OR"),
						cond("status", "=", "C")), null));
	}

	@Test
	void entityQueryReadsAHostEntityThroughAConnectorToTheSystemDatabase() throws Exception {
		String url, user = Fixture.unique("u");
		// Reads the JDBC URL of the system database so that a database link can point back at it.
		try (Connection cn = TX.__getConnection("ISCB", true)) {
			url = cn.getMetaData().getURL();
		}
		// Two users whose numbers share a unique prefix. The STARTS_WITH filter on that prefix
		// keeps only these two rows, so the total is 2.
		long a = Fixture.save("bos_user", "number", user + "a", "name", "Ann"), b = Fixture.save("bos_user", "number", user + "b", "name", "Bob");
		// H2 link to the system URL with empty credentials, wrapped in a connector that run uses
		// instead of the shared one.
		long link = Fixture.save("isc_database_link", "number", Fixture.unique("link"), "name", "system", "database_type", "H2", "url", url,
				"user", "", "password", "");
		long system = Fixture.save("iscx_connector", "number", Fixture.unique("conn"), "name", "system", "connection", link);
		long users = resource("DataModel.Entity", "bos_user", model(field("id", "LONG", true), field("number", "STRING", false),
				field("name", "STRING", false)));
		DataQuery query = (DataQuery) ResourceUtil.getResource(resource("DataExtract.DataQuery", Fixture.unique("q"), map("input", ref(params),
				"output", ref(users), "ts_field", "id", "result_fields", Arrays.asList(map("field_name", "name")), "order_by_fields",
				Arrays.asList(map("sort_field", "number", "sort_mode", "DESC")), "filters", Arrays.asList(cond("number", "STARTS_WITH", user)))));
		// Sorting by number descending puts the "b" suffix first, so Bob comes before Ann.
		assertEquals(Arrays.asList("bos_user-ENTITY-QUERY", 2, map("id", b, "name", "Bob"), map("id", a, "name", "Ann")),
				run(system, query, null));
	}

	@Test
	void eachCompareGroupSelectsItsRows() {
		assertEquals(Arrays.asList(2L, 5L), ids(cond("status", "=", "B")));
		assertEquals(Arrays.asList(1L, 3L, 4L), ids(cond("status", "<>", "B")));
		// <%min%> is evaluated with min = 30, so amount > 30 selects ids 4 and 5.
		assertEquals(Arrays.asList(4L, 5L), ids(cond("amount", ">", "<%min%>")));
		assertEquals(Arrays.asList(3L, 4L, 5L), ids(cond("amount", ">=", 30)));
		assertEquals(Arrays.asList(1L), ids(cond("amount", "<", 20)));
		assertEquals(Arrays.asList(1L, 2L), ids(cond("amount", "<=", 20)));
		assertEquals(Arrays.asList(1L, 3L, 4L), ids(cond("status", "in", "[\"A\",\"C\"]")));
		assertEquals(Arrays.asList(2L, 5L), ids(cond("status", "not in", Arrays.asList("A", "C"))));
		assertEquals(Arrays.asList(1L, 5L), ids(cond("name", "STARTS_WITH", "ap")));
		assertEquals(Arrays.asList(2L), ids(cond("name", "CONTAINS", "an")));
		assertEquals(Arrays.asList(1L, 4L), ids(cond("name", "ENDS_WITH", "e")));
		// The NOT_ forms are the complements of the three rows above them over all five rows,
		// because no name is NULL.
		assertEquals(Arrays.asList(2L, 3L, 4L), ids(cond("name", "NOT_STARTS_WITH", "ap")));
		assertEquals(Arrays.asList(1L, 3L, 4L, 5L), ids(cond("name", "NOT_CONTAINS", "an")));
		assertEquals(Arrays.asList(2L, 3L, 5L), ids(cond("name", "NOT_ENDS_WITH", "e")));
		assertEquals(Arrays.asList(1L, 3L, 5L), ids(cond("note", "IS_NULL", null)));
		assertEquals(Arrays.asList(2L, 4L), ids(cond("note", "IS_NOT_NULL", null)));
		// A null value: "=" is IS NULL, "<>" IS NOT NULL.
		assertEquals(Arrays.asList(1L, 3L, 5L), ids(cond("note", "=", null)));
		assertEquals(Arrays.asList(2L, 4L), ids(cond("note", "<>", "<%null%>")));
		// Brackets group OR before AND; without them AND binds first.
		assertEquals(Arrays.asList(3L, 4L), ids(cond("status", "=", "A", "filter_left_bracket", "(", "filter_link", "OR"),
				cond("status", "=", "C", "filter_right_bracket", ")"), cond("amount", ">", 15)));
		assertEquals(Arrays.asList(1L, 3L, 4L), ids(cond("status", "=", "A", "filter_link", "OR"), cond("status", "=", "C"),
				cond("amount", ">", 15)));
		// An ignored item is 1=1.
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), ids(cond("status", "=", "X", "filter_link", "OR"), cond("status", "=", "$ignore")));
		assertEquals(Collections.emptyList(), ids(cond("status", "=", "X"), cond("status", "=", "$ignore")));
	}

	@Test
	void badFiltersAreRefused() {
		assertMessage("比较值列表为空", cond("status", "in", "[]"));
		assertMessage("比较值格式不是列表", cond("status", "not in", "A"));
		assertMessage("比较值为NULL，不支持比较运算“>”", cond("amount", ">", null));
		assertMessage("bracket: (x", cond("status", "=", "A", "filter_left_bracket", "(x"));
		assertMessage("bracket: )(", cond("status", "=", "A", "filter_right_bracket", ")("));
		assertMessage("filter_compare: like", cond("status", "like", "A"));
	}

	private static void assertMessage(String text, Map<?, ?> filter) {
		// Any RuntimeException is accepted. On failure its message is shown as the failure text.
		String message = assertThrows(RuntimeException.class, () -> ids(filter)).getMessage();
		assertTrue(message.contains(text), message);
	}

	@Test
	void specialTableNamesAreQuoted() {
		// A name starting with a digit is quoted in FROM, while column names are always quoted.
		List<Object> digit = run(query(dataModel("DataModel.Table", "9t_order"), null, null), null);
		assertEquals(Arrays.asList("SELECT \"id\", \"name\", \"amount\", \"status\", \"note\", \"modify_time\" FROM \"9t_order\"", 2),
				digit.subList(0, 2));
		// The colon table holds ids 4 and 5, so its total is 2.
		assertEquals(2, run(query(dataModel("DataModel.Table", "src:order"), null, null), null).get(1));
	}
}
