/*
 * Builds per-test fixtures: a fresh source database and table with one row per given amount, a
 * table model over it, and data flows whose trigger is saved and then published through
 * DataFlowTriggerOpPlugin. The fields carry ids that later calls need: the connector, the source
 * model, and the trigger set by publish(), so stream() must be called after a flow method.
 * manualFlow chains event, reader, filter and mapping; bizFlow chains a business event straight to
 * the mapping. The static helpers read back a stream record, its parsed context, and its trace or
 * log rows.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.Fixture;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTriggerOpPlugin;

/**
 * Data flows on an H2 source, published through their trigger as the host does, and streams saved in state C.
 */
final class Streams {
	/**
	 * Unique names keep each instance on its own database and table.
	 */
	final String db = unique("src"), table = unique("orders");
	final long connector = Fixture.connector(db);
	final long srcModel;
	/**
	 * Set by publish(); stream() links new streams to the last flow published.
	 */
	long trigger;

	/** A source table (id, name, amount, modify_time) with one row per amount, ids from 1. */
	Streams(int... amounts) throws Exception {
		// Rows get ids 1 to n, name "o" plus the id, the given amount, and one fixed modify_time
		// shared by all.
		try (Connection cn = Fixture.source(db)) {
			Fixture.execute(cn, "CREATE TABLE " + table + " (id BIGINT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10,2),"
					+ " modify_time TIMESTAMP)");
			for (int i = 0; i < amounts.length; i++) {
				Fixture.execute(cn, "INSERT INTO " + table + " VALUES (" + (i + 1) + ", 'o" + (i + 1) + "', " + amounts[i]
						+ ", TIMESTAMP '2024-01-01 00:00:00')");
			}
		}
		// The model is registered under the table's name, with id as its key field.
		srcModel = resource("DataModel.Table", table, model(field("id", "LONG", true),
				field("name", "STRING", false), field("amount", "DECIMAL", false), field("modify_time", "DATETIME", false)));
	}

	/**
	 * A manual event reading the rows with amount >= min_amount, then per row: a reader (note), a filter with the
	 * given condition on the row, a mapping to (code, title, total).
	 */
	long manualFlow(String condition, Object... settings) {
		// The params struct is the query's input, so min_amount from the stream params feeds the
		// filter below.
		long params = resource("DataModel.Struct", unique("params"), model(field("min_amount", "DECIMAL", false)));
		long note = resource("DataModel.Struct", unique("note"), model(field("note", "STRING", false)));
		// Rows come ordered by id and filtered by amount >= min_amount; modify_time is the
		// ts_field a resume compares to spot changed rows.
		long query = resource("DataExtract.DataQuery", unique("q"), map("input", ref(params), "output", ref(srcModel),
				"ts_field", "modify_time", "order_by_fields", Arrays.asList(map("sort_field", "id")), "filters",
				Arrays.asList(map("filter_column", "amount", "filter_compare", ">=", "filter_value_fixed", "<%min_amount%>"))));
		long event = resource("EventModel.Manual", unique("ev"), map("data_provider", ref(query)));
		// The reader writes a note per row; its output is not used by the later nodes' assertions.
		long reader = resource("DataExtract.ScriptReader", unique("rd"), map("input", ref(srcModel), "output", ref(note),
				"depends", Arrays.asList(), "default_script_tag", "src.note = 'read ' + params.name;"));
		// The tests expect rows this filter drops to be counted as ommitted in the stream context.
		long filter = resource("DataWeaver.DataFilter", unique("flt"), map("data_model", ref(srcModel), "script_tag",
				condition, "refresh_ommitted_counter", true));
		// Nodes run ev, rd, flt, map in that order along the lines; "$src" binds each node to the
		// flow connector "src".
		long flow = resource("DataWeaver.DataFlow", unique("df"), map("event_model", ref(event), "nodes", Arrays.asList(
				node("ev", event, map("$src", "src")), node("rd", reader, map("$src", "src")), node("flt", filter, map()),
				mapping()), "lines", Arrays.asList(line("ev", "rd"), line("rd", "flt"), line("flt", "map")), "connectors",
				Arrays.asList(map("number", "src"))));
		return publish(flow, event, "EventModel.Manual", settings);
	}

	/** A business event (save, audit) on the source table with the row as its data, then the mapping. */
	long bizFlow(Object... settings) {
		// The select fields id and lines.qty produce the requires JSON that DataFlowTriggerTest
		// checks.
		long event = resource("EventModel.BizEvent", unique("bev"), map("entity_number", table, "events",
				Arrays.asList("save", "audit"), "select_fields", Arrays.asList("id", "lines.qty"), "data_model", ref(srcModel)));
		long flow = resource("DataWeaver.DataFlow", unique("df"), map("event_model", ref(event), "nodes", Arrays.asList(
				node("ev", event, map("$src", "src")), mapping()), "lines", Arrays.asList(line("ev", "map")), "connectors",
				Arrays.asList(map("number", "src"))));
		return publish(flow, event, "EventModel.BizEvent", settings);
	}

	/** The node "map": the row to (code, title, total). */
	private Map<String, Object> mapping() {
		// code is the target's key field; title and total come from name and amount.
		long target = resource("DataModel.Struct", unique("target"), model(field("code", "STRING", true),
				field("title", "STRING", false), field("total", "DECIMAL", false)));
		long mapping = resource("DataMapping.FieldMapping", unique("fm"), map("input", ref(srcModel), "output",
				ref(target), "mapping_entries", Arrays.asList(map("tar_column", "code", "src_column", "id"),
						map("tar_column", "title", "src_column", "name"), map("tar_column", "total", "src_column", "amount"))));
		// Both source and target of the mapping use connector "src".
		return node("map", mapping, map("$src", "src", "$tar", "src"));
	}

	private static Map<String, Object> node(String id, long res, Map<String, Object> connectors) {
		// The title id plus " node" is what counters and logs report, such as "flt node".
		return map("id", id, "title", id + " node", "resource", ref(res), "connectors", connectors);
	}

	private static Map<String, Object> line(String from, String to) {
		// Line ids take the form "from-to".
		return map("id", from + "-" + to, "from", from, "to", to);
	}

	/** Saves the trigger as the host does, then its operation plug-in publishes it; the define's id. */
	private long publish(long flow, long event, String eventType, Object... settings) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		// Base values come first, then the settings, so a setting with the same key overrides the
		// base value.
		Object[] kv = { "number", unique("t"), "name", "trigger", "data_flow", flow, "event_model", event, "event_type",
				eventType, "max_threads", 1, "job_mutex", 0L };
		for (Object[] values : new Object[][] { kv, settings }) {
			// Values are read as key, value pairs, so settings must have an even length.
			for (int i = 0; i < values.length; i += 2) {
				t.set((String) values[i], values[i + 1]);
			}
		}
		// One connector row binds the flow's "src" to this instance's connector.
		DynamicObject c = t.getDynamicObjectCollection("connectors").addNew();
		c.set("connector_number", "src");
		c.set("connector", connector);
		DynamicObject p = t.getDynamicObjectCollection("params").addNew();
		p.set("param_number", "min_amount");
		// Every trigger starts with param min_amount, whose script evaluates to 15.
		p.set("param_value", "<%10 + 5%>");
		SaveServiceHelper.save(new DynamicObject[] { t });
		// The plug-in publishes the define and records it in data_flow_def on t, which is read
		// back below.
		new DataFlowTriggerOpPlugin().afterExecuteOperation("save", new DynamicObject[] { t });
		trigger = (Long) t.getPkValue();
		return t.getLong("data_flow_def");
	}

	/** A stream of the define saved in state C with the given params, as a user's start would save it. */
	long stream(long define, Object params) {
		// State C with execute_count 0 is how a new stream is saved; params are stored as JSON
		// text.
		return Fixture.save("iscx_data_stream", "number", unique("S"), "data_flow_trigger", trigger, "data_flow_def",
				define, "state", "C", "params_tag", Json.toString(params), "execute_count", 0);
	}

	static DynamicObject load(long stream) {
		return BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> context(long stream) {
		// context_tag is JSON text; it is parsed into a map.
		return (Map<String, Object>) Json.toObject(load(stream).getString("context_tag"));
	}

	static DynamicObject[] rows(String entity, long stream) {
		// The field list covers the columns the tests read from both trace and log rows.
		return BusinessDataServiceHelper.load(entity, "id,node,node_title,error,state,type,data,data_tag",
				new QFilter[] { new QFilter("data_stream", "=", stream) });
	}
}
