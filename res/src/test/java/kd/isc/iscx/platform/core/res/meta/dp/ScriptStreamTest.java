/*
 * Runs one data stream end to end: a script query produces rows, a script reader fills a note
 * record for each row and can mark one as ignored, and a data filter drops rows on a script
 * condition. The test builds the resources and the flow, then a trigger that binds the flow's
 * "src" connector to a real connector, then a stream record with its parameters. It runs
 * DataStreamJob synchronously and checks the stream's stored state and counters, and the variables
 * recorded in each FiberTask trace.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.Fixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTriggerOpPlugin;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/** A stream whose rows come from a script query, go through a script reader and a data filter. */
class ScriptStreamTest {
	@Test
	void scriptQueryRowsAreReadIgnoredAndFiltered() {
		long conn = Fixture.connector("t4_stream");
		long params = resource("DataModel.Struct", unique("p"), model(field("n", "INT", false)));
		long row = resource("DataModel.Struct", unique("row"), model(field("id", "LONG", true), field("name", "STRING", false)));
		long note = resource("DataModel.Struct", unique("note"), model(field("note", "STRING", false)));
		// With params.n = 4 the script yields four rows. Each row has an "extra" field that the
		// row model does not declare.
		long query = resource("DataExtract.ScriptQuery", unique("sq"), map("input", ref(params), "output", ref(row), "ts_field", "id",
				"depends", Collections.emptyList(), "script_tag",
				"var rows = []; for (var i = 1; i <= params.n; i++) rows.push({id: i, name: 'r' + i, extra: 0}); rows"));
		long event = resource("EventModel.Manual", unique("ev"), map("data_provider", ref(query)));
		// The default script writes the note for every row, and the extension script marks the row
		// with id 2 as $ignored.
		long reader = resource("DataExtract.ScriptReader", unique("rd"), map("input", ref(row), "output", ref(note), "depends",
				Collections.emptyList(), "default_script_tag", "src.note = 'read ' + params.name;", "ext_script_tag",
				"if (params.id == 2) src.$ignored = true;"));
		// The filter needs a connection, bound below to "src". It passes a row only when the note
		// is not "read r3" and a connection is present, so row 3 is dropped.
		long filter = resource("DataWeaver.DataFilter", unique("flt"), map("data_model", ref(note), "connection_required", true,
				"refresh_ommitted_counter", true, "script_tag", "$data.note != 'read r3' && $connection != null"));
		// Three nodes in a chain, ev to rd to flt. Each node names the connector number "src",
		// which the trigger maps to the real connector.
		long flow = resource("DataWeaver.DataFlow", unique("df"), map("event_model", ref(event), "nodes", Arrays.asList(
				map("id", "ev", "title", "event", "resource", ref(event), "connectors", map("$src", "src")),
				map("id", "rd", "title", "read", "resource", ref(reader), "connectors", map("$src", "src")),
				map("id", "flt", "title", "filter", "resource", ref(filter), "connectors", map("$connection", "src"))),
				"lines", Arrays.asList(map("id", "l1", "from", "ev", "to", "rd"), map("id", "l2", "from", "rd", "to", "flt")),
				"connectors", Arrays.asList(map("number", "src", "name", "source", "type", "module"))));

		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		trigger.set("number", unique("t"));
		trigger.set("data_flow_id", flow);
		trigger.set("event_model_id", event);
		trigger.set("event_type", "EventModel.Manual");
		trigger.set("logger_level", "ALL");
		// Binds the flow's connector number "src" to the connector created at the start of the
		// test.
		DynamicObject c = trigger.getDynamicObjectCollection("connectors").addNew();
		c.set("connector_number", "src");
		c.set("connector_id", conn);
		SaveServiceHelper.save(new DynamicObject[] { trigger });
		// Called directly after the save so that the trigger's post-save handling runs. The data
		// flow id read through DataFlowTrigger on the next line depends on it.
		new DataFlowTriggerOpPlugin().afterExecuteOperation("save", new DynamicObject[] { trigger });
		long define = DataFlowTrigger.get((Long) trigger.getPkValue()).getDataFlowId();
		// The stream starts in state "C" with n = 4 as its parameters and an execute count of 0.
		// DataStreamJob runs it in this thread.
		long stream = Fixture.save("iscx_data_stream", "number", unique("s"), "data_flow_trigger", trigger.getPkValue(), "data_flow_def",
				define, "event_type", "EventModel.Manual", "version", 1, "state", "C", "params_tag", Json.toString(map("n", 4)), "execute_count", 0);
		new DataStreamJob(stream, "script stream", 0, false).run();

		// The script query gives 4 rows; the reader stops one fiber, the filter another and counts it in the stream.
		DynamicObject s = BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream");
		Map<?, ?> context = (Map<?, ?>) Json.toObject(s.getString("context_tag"));
		// After the run the state is "S", with 4 rows in total and 1 omitted, counted by the
		// filter because refresh_ommitted_counter is set.
		assertEquals(Arrays.asList("S", 4L, 1L), Arrays.asList(s.getString("state"), context.get("total"), context.get("ommitted")));
		Map<Object, Object> omitted = new TreeMap<Object, Object>();
		for (Object n : (List<?>) context.get("counter")) {
			// Counter entries carry "id" and "ommited", which are read under those exact keys.
			omitted.put(((Map<?, ?>) n).get("id"), ((Map<?, ?>) n).get("ommited"));
		}
		// The event drops nothing. The reader's ignore of row 2 and the filter's drop of row 3
		// each count once at their own node.
		assertEquals(map("ev", 0L, "flt", 1L, "rd", 1L), omitted);
		// Each row, narrowed to the row model, with the record its reader filled.
		String rowVar = ((AbstractDataModel) ResourceUtil.getResource(row)).getVariableName();
		String noteVar = ((AbstractDataModel) ResourceUtil.getResource(note)).getVariableName();
		Map<Object, Object> fibers = new TreeMap<Object, Object>();
		for (DynamicObject t : BusinessDataServiceHelper.load("iscx_data_stream_trace", "data_tag",
				new QFilter[] { new QFilter("data_stream", "=", stream), new QFilter("type", "=", "FiberTask") })) {
			Map<?, ?> vars = (Map<?, ?>) ResourceUtil.getValue((Map<String, Object>) Json.toObject(t.getString("data_tag")), "runtime", "variables");
			fibers.put(String.valueOf(vars.get(rowVar)), String.valueOf(vars.get(noteVar)));
		}
		// The row values have no "extra", since they are narrowed to the row model. Row 2 keeps
		// its note with $ignored=true, and row 3 still has a trace even though the filter dropped
		// it.
		assertEquals(map("{id=1, name=r1}", "{note=read r1}", "{id=2, name=r2}", "{$ignored=true, note=read r2}", "{id=3, name=r3}",
				"{note=read r3}", "{id=4, name=r4}", "{note=read r4}"), fibers);
	}
}
