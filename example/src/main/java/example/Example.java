/*
 * Builds a four-row H2 orders table, saves the connector, models, query, event, filter, mapping
 * and flow resources that reference it, then runs one data stream over them and prints what became
 * of each order. The order of steps matters: kd.db.url is set before any helper touches the system
 * database, each resource refers to ids returned by earlier saves, and the trigger is saved before
 * its plug-in publishes a define, because the stream row reads data_flow_def from the trigger.
 * After the job has run, the stream row, its FiberTask traces and the stream list are read back.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTriggerOpPlugin;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/** Runs a data stream on a small source database, then opens the stream list. */
public class Example {
	public static void main(String[] args) throws Exception {
		// Boots the host stand-in; its system database is built on first use.
		System.setProperty("kd.db.url", "jdbc:h2:mem:system;DB_CLOSE_DELAY=-1");

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the job can still read it later through the saved link. DATABASE_TO_UPPER=FALSE keeps
		// the lowercase names, so "orders" and "ts" match the model.
		String url = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
		try (Connection cn = DriverManager.getConnection(url, "sa", ""); Statement st = cn.createStatement()) {
			st.execute("CREATE TABLE orders (id BIGINT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10,2), ts TIMESTAMP)");
			// The amounts 5, 25, 40 and 120 meet the filter "$data.amount < 100". Pen, book and
			// lamp pass it; desk, at 120, is dropped before the mapping.
			st.execute("INSERT INTO orders VALUES (1,'pen',5,NOW()), (2,'book',25,NOW()), (3,'lamp',40,NOW()), (4,'desk',120,NOW())");
		}

		// Resources as a user saves them.
		long conn = save("iscx_connector", "number", "shop", "connection",
				save("isc_database_link", "number", "shop", "database_type", "H2", "url", url, "user", "sa"));
		// f marks only the "id" field as primary key, so this table's key is id.
		long order = res("DataModel.Table", "orders", m("fields", Arrays.asList(f("id", "LONG"), f("name", "STRING"),
				f("amount", "DECIMAL"), f("ts", "DATETIME"))));
		long item = res("DataModel.Struct", "item", m("fields", Arrays.asList(f("code", "STRING"), f("title", "STRING"),
				f("total", "DECIMAL"))));
		long query = res("DataExtract.DataQuery", "q", m("input", ref(1101), "output", ref(order), "ts_field",
				"ts"));
		long event = res("EventModel.Manual", "ev", m("data_provider", ref(query)));
		long filter = res("DataWeaver.DataFilter", "filter", m("data_model", ref(order), "script_tag", "$data.amount < 100",
				"refresh_ommitted_counter", true));
		// The entries copy id, name and amount into code, title and total. For example, order 2
		// becomes code 2, title book, total 25.
		long mapping = res("DataMapping.FieldMapping", "map", m("input", ref(order), "output", ref(item),
				"mapping_entries", Arrays.asList(m("tar_column", "code", "src_column", "id"),
						m("tar_column", "title", "src_column", "name"), m("tar_column", "total", "src_column", "amount"))));
		// The lines chain the nodes ev → flt → map. "$src" and "$tar" name connector number
		// "shop", which the trigger below binds to the saved connector id.
		long flow = res("DataWeaver.DataFlow", "flow", m("event_model", ref(event), "nodes", Arrays.asList(
				m("id", "ev", "title", "orders", "resource", ref(event), "connectors", m("$src", "shop")),
				m("id", "flt", "title", "filter", "resource", ref(filter)),
				m("id", "map", "title", "mapping", "resource", ref(mapping), "connectors", m("$src", "shop", "$tar", "shop"))),
				"lines", Arrays.asList(m("from", "ev", "to", "flt"), m("from", "flt", "to", "map")),
				"connectors", Arrays.asList(m("number", "shop"))));

		// The host saves the trigger, then the save's plug-in publishes its define.
		DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
		set(trigger, "number", "t1", "name", "orders", "data_flow", flow, "event_type", "EventModel.Manual",
				"logger_level", "ALL");
		set(trigger.getDynamicObjectCollection("connectors").addNew(), "connector_number", "shop", "connector", conn);
		// Saving gives the trigger its primary key before the plug-in runs. The plug-in then fills
		// data_flow_def, which is read back when the stream row is built.
		SaveServiceHelper.save(new DynamicObject[] { trigger });
		// Called directly, in the same way the host calls it after a "save" operation.
		new DataFlowTriggerOpPlugin().afterExecuteOperation("save", new DynamicObject[] { trigger });

		// A stream as a start saves it (the licence stand-in refuses starts).
		long stream = save("iscx_data_stream", "number", "S1", "data_flow_trigger", trigger.getPkValue(), "data_flow_def",
				trigger.get("data_flow_def"), "state", "C", "params_tag", "{}", "execute_count", 0);
		// run is called on this thread rather than through a start, so the job's results are
		// stored by the time the stream is reloaded.
		new DataStreamJob(stream, "S1", 0, false).run();

		// Reloaded so that state and context show what the job wrote, not the values saved above.
		DynamicObject s = BusinessDataServiceHelper.loadSingle(stream, "iscx_data_stream");
		System.out.println("Stream S1: state " + s.getString("state") + ", " + s.getString("context"));
		// The item model's variable name is the key under which each task's runtime variables hold
		// its mapped record.
		String var = ((AbstractDataModel) ResourceUtil.getResource(item)).getVariableName();
		for (DynamicObject t : BusinessDataServiceHelper.load("iscx_data_stream_trace", "data,data_tag",
				new QFilter[] { new QFilter("data_stream", "=", stream), new QFilter("type", "=", "FiberTask") })) {
			Map<?, ?> runtime = (Map<?, ?>) ((Map<?, ?>) Json.toObject(t.getString("data_tag"))).get("runtime");
			// A null result means the mapping never produced an item for this order, as happens
			// for the desk that the filter drops.
			Object out = ((Map<?, ?>) runtime.get("variables")).get(var);
			System.out.println("  order " + t.getString("data") + (out == null ? " filtered out" : " mapped to " + out));
		}

		BillList list = FormView.open("iscx_data_stream", m(), null).getControl(BillList.KEY);
		// getQingData(0, 10) reads at most the first ten rows of the list.
		System.out.println("The stream list shows " + list.getQingData(0, 10).get("rows"));
	}

	/**
	 * Fills the record from key/value pairs, saves it and returns the generated key. The cast
	 * assumes that key is a Long.
	 */
	static long save(String entity, Object... kv) {
		DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
		SaveServiceHelper.save(new DynamicObject[] { o });
		return (Long) o.getPkValue();
	}

	static long res(String type, String number, Map<String, Object> details) {
		// Every resource goes into the same catalog, with its details serialized to JSON in
		// details_tag.
		return save("iscx_resource", "number", number, "type", type, "catalog", 1003L, "details_tag", Json.toString(details));
	}

	/**
	 * kv alternates key and value. An odd length fails at kv[i + 1], and a key that is not a
	 * String fails the cast.
	 */
	static DynamicObject set(DynamicObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static Map<String, Object> m(Object... kv) {
		// LinkedHashMap keeps the pairs in the order written, so the JSON lists keys in that
		// order. A repeated key keeps its last value.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ref(long id) {
		// This is the reference form used inside resource details: a "$ref" flag plus the target
		// resource id.
		return m("$ref", true, "id", id);
	}

	static Map<String, Object> f(String name, String type) {
		return m("name", name, "data_type", type, "is_pk", name.equals("id"));
	}
}
