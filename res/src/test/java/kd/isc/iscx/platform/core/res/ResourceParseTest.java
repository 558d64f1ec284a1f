/*
 * Checks that resources saved through the Fixture helpers come back from ResourceUtil.getResource
 * as typed objects whose getters show the parsed details. The first test seeds one resource of
 * each type it covers, links them by id through ref, and asserts that a referenced resource is the
 * same instance a direct lookup returns. Later tests show that a save through ConnectorUtil is
 * seen by the next lookup, and that ResourceType.get reads the type record and returns one shared
 * instance. They also cover two rules applied while parsing: how a view picks its SQL, and that a
 * mapping may not use one model as both input and output.
 */
package kd.isc.iscx.platform.core.res;

import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataStruct;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptQuery;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.meta.map.FieldMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMapping;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

class ResourceParseTest {
	/**
	 * Resource id given as the parameter input of the query resources. The first test compares it
	 * with getInput, so it must resolve through getResource even though this file never creates
	 * it.
	 */
	private static final long EMPTY_QUERY_PARAMS = 1101;

	/**
	 * The assertSame checks below depend on this lookup giving back one shared instance per id,
	 * the same object a parsed reference resolves to.
	 */
	private static Resource get(long id) {
		return ResourceUtil.getResource(id);
	}

	/**
	 * The extra pairs go in first, so "input" and "output" always win over the same keys passed in
	 * kv.
	 */
	private static Map<String, Object> io(long input, long output, Object... kv) {
		Map<String, Object> details = map(kv);
		details.put("input", ref(input));
		details.put("output", ref(output));
		return details;
	}

	/**
	 * Used for the table, the entity and the view. The "lines" entry is a list of structs with a
	 * nested "qty" field, so a dotted path such as "lines.qty" has something to resolve.
	 */
	private static Map<String, Object> tableModel() {
		return model(field("id", "LONG", true), field("ts", "DATETIME", false), map("name", "lines", "data_type",
				"STRUCT", "is_list", true, "fields", Arrays.asList(field("qty", "DECIMAL", false))));
	}

	@Test
	void everySeededTypeParsesThroughItsParser() {
		long struct = resource("DataModel.Struct", unique("s"), model(field("code", "STRING", true)));
		long table = resource("DataModel.Table", unique("t"), tableModel());
		long entity = resource("DataModel.Entity", unique("e"), tableModel());
		Map<String, Object> viewDetails = tableModel();
		// The trailing semicolon is kept on purpose: the view name asserted below shows it
		// removed.
		viewDetails.put("sql", "SELECT * FROM T;");
		long view = resource("DataModel.View", unique("v"), viewDetails);
		// "ts" must be a field of the output model, here the table. DataQueryTest shows a parse
		// error when it is not.
		long query = resource("DataExtract.DataQuery", unique("q"), io(EMPTY_QUERY_PARAMS, table, "ts_field", "ts"));
		// The script returns a one-element list built from params.n. With n = 5 the evaluation
		// below gives [{id: 5}].
		long scriptQuery = resource("DataExtract.ScriptQuery", unique("sq"), io(EMPTY_QUERY_PARAMS, entity,
				"ts_field", "ts", "script_tag", "[{id: params.n}]", "depends", Collections.emptyList()));
		long reader = resource("DataExtract.ScriptReader", unique("sr"), io(struct, table, "default_script_tag",
				"src.a = 1", "depends", Collections.emptyList()));
		long filter = resource("DataWeaver.DataFilter", unique("f"), map("data_model", ref(table), "script_tag", "true"));
		// Maps the table's "id" into the struct's "code", so input and output differ as a mapping
		// requires.
		long fieldMapping = resource("DataMapping.FieldMapping", unique("fm"), io(table, struct, "mapping_entries",
				Arrays.asList(map("tar_column", "code", "src_column", "id"))));
		long scriptMapping = resource("DataMapping.ScriptMapping", unique("sm"), io(table, struct,
				"default_script_tag", "tar.code = src.id", "depends", Collections.emptyList()));
		long manual = resource("EventModel.Manual", unique("me"), map("data_provider", ref(query)));
		long timer = resource("EventModel.Timer", unique("te"), map("data_provider", ref(scriptQuery), "schedule", "0 0 * * * ?"));
		long biz = resource("EventModel.BizEvent", unique("be"), map("entity_number", "bd_material", "events",
				Arrays.asList("save"), "select_fields", Arrays.asList("number"), "data_model", ref(entity)));
		// Only a charset is given. Getting this resource is expected to fail with IscBizException
		// further down.
		long mq = resource("EventModel.MQ", unique("mq"), map("message_charset", "UTF-8"));
		// Two nodes joined by line l1 from n1 to n2. Node n2 binds its "$src" slot to connector
		// number c1, which is declared in the flow's own connector list with type H2.
		long flow = resource("DataWeaver.DataFlow", unique("df"), map("event_model", ref(manual),
				"nodes", Arrays.asList(map("id", "n1", "title", "start", "resource", ref(manual)),
						map("id", "n2", "title", "map", "resource", ref(fieldMapping), "connectors", map("$src", "c1"))),
				"lines", Arrays.asList(map("id", "l1", "from", "n1", "to", "n2")),
				"connectors", Arrays.asList(map("number", "c1", "name", "Source", "type", "H2"))));
		// The source value is the string "1", yet the cast below passes the integer 1 and still
		// gets "A".
		long converter = resource("ValueConvert.ValueMap", unique("vc"), map("value_mapping",
				Arrays.asList(map("src_value", "1", "tar_value", "A"))));
		// The #{name} and #{count} placeholders are filled from the map given to send. The
		// receiver 7 is an int here but is expected back as 7L in the recorded message.
		long notice = resource("DataLoad.NoticeSend", unique("ns"), map("title", "Stream #{name}",
				"content", "#{count} rows", "receivers", Arrays.asList(7)));

		// findField takes a dotted path into the list struct, and getFullName keeps the whole
		// path.
		StructSchema schema = ((AbstractDataModel) get(table)).getDataType();
		assertEquals("lines.qty", schema.findField("lines.qty").getFullName());
		assertTrue(get(struct) instanceof DataStruct && get(entity) instanceof DataEntity);
		// The view's SQL is wrapped in parentheses and aliased, with a trailing space. One
		// trailing semicolon is removed.
		assertEquals("(SELECT * FROM T) ISC_SOURCE_VIEW ", ((DataView) get(view)).getViewName());

		AbstractDataQuery q = (AbstractDataQuery) get(query);
		assertEquals(Arrays.asList(get(EMPTY_QUERY_PARAMS), get(table)), Arrays.asList(q.getInput(), q.getOutput()));
		// The CRC fields are the table's scalar fields "id" and "ts". The list struct "lines" is
		// not among them.
		assertEquals(Arrays.asList("id", "ts"), Arrays.asList(q.getCrcFields()));
		assertEquals(Arrays.asList(map("id", 5)), ((ScriptQuery) get(scriptQuery)).getScript().eval(map("params", map("n", 5))));
		assertSame(get(table), ((DataHandler) get(reader)).getOutput());
		assertSame(get(table), ((DataFilter) get(filter)).getDataModel());
		// No "connection_required" key is given, so the filter asks for no connectors.
		// ScriptStreamTest sets it to true.
		assertTrue(((DataFilter) get(filter)).requiredConnectors().isEmpty());
		assertSame(get(struct), ((FieldMapping) get(fieldMapping)).getOutput());
		// The script mapping lists at least two required connectors, and the second one has scope
		// "common".
		assertEquals("common", ((ScriptMapping) get(scriptMapping)).requiredConnectors().get(1).getScope());

		assertSame(q, ((ManualEvent) get(manual)).getQuery());
		assertEquals("0 0 * * * ?", ((TimerEvent) get(timer)).getSchedule());
		BizEvent event = (BizEvent) get(biz);
		// A business event's output is the entity its "data_model" refers to.
		assertEquals(Arrays.asList("bd_material", Arrays.asList("save"), get(entity)),
				Arrays.asList(event.getEntityNumber(), event.getEvents(), event.getOutput()));
		assertThrows(IscBizException.class, () -> get(mq));

		DataFlow df = (DataFlow) get(flow);
		assertSame(get(manual), df.getEventModel());
		assertSame(get(fieldMapping), df.getNodes().get(1).getResource());
		assertEquals("c1", df.getNodes().get(1).getConnectors().get("$src"));
		assertEquals("n2", df.getLines().get(0).getTo());
		assertEquals("H2", df.getConnectors().get(0).getType());

		// The converter ignores the two null arguments here and maps the value 1 to "A" through
		// the value_mapping entry.
		assertEquals("A", ((AbstractValueConverter) get(converter)).cast(null, null, 1));
		((NoticeSend) get(notice)).send(map("name", "s1", "count", 3), NoticeSend.NoticeType.message);
		// The test harness records each sent message. Only the last one is compared, so earlier
		// sends from other tests do not matter.
		List<Map<String, Object>> sent = MessageCenterServiceHelper.getSentMessages();
		assertEquals(map("type", "message", "title", "Stream s1", "content", "3 rows", "receivers", Arrays.asList(7L)),
				sent.get(sent.size() - 1));
	}

	@Test
	void anEditSavedThroughConnectorUtilIsSeenByTheNextParse() {
		// The struct starts with one field "a". The asserts after the edit show the next parse
		// replaces it rather than merging.
		long id = resource("DataModel.Struct", unique("s"), model(field("a", "STRING", true)));
		assertEquals("a", ((AbstractDataModel) get(id)).getDataType().getField(0).getName());

		// The stored record is edited straight in the "iscx_resource" entity, with new JSON in
		// details_tag.
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
		res.set("details_tag", Json.toString(model(field("b", "INT", true))));
		ConnectorUtil.save(res);
		StructSchema schema = ((AbstractDataModel) get(id)).getDataType();
		// getField returns null for a name the schema does not have.
		assertNull(schema.getField("a"));
		assertEquals("INT", schema.getField("b").getType().toString());
	}

	@Test
	void resourceTypeGetReadsTheTypeRecord() {
		ResourceType view = ResourceType.get("DataModel.View");
		// Repeated lookups of one type number return the same instance.
		assertSame(view, ResourceType.get("DataModel.View"));
		// For a view the new-form and edit-form ids are equal and the type is extensible. The
		// manual event checked next is not extensible.
		assertEquals(Arrays.asList("视图模型", "iscx_res_datamodel_view", "iscx_res_datamodel_view", true),
				Arrays.asList(view.getName(), view.getNewFormId(), view.getEditFormId(), view.isExtensible()));
		ResourceType manual = ResourceType.get("EventModel.Manual");
		assertEquals(Arrays.asList("手动事件", "iscx_res_eventmodel_manual", false),
				Arrays.asList(manual.getName(), manual.getEditFormId(), manual.isExtensible()));
		// The MQ type record can be read even though getting an MQ resource fails in the first
		// test.
		assertEquals("iscx_res_event_mq", ResourceType.get("EventModel.MQ").getNewFormId());
		// An unknown type number is refused with IscBizException, not returned as null.
		assertThrows(IscBizException.class, () -> ResourceType.get("No.Such"));
	}

	@Test
	void dataViewTakesSqlTagOverSqlAndDropsOneTrailingSemicolon() {
		ResourceType type = ResourceType.get("DataModel.View");
		Map<String, Object> details = model(field("id", "LONG", true));
		details.put("sql", "SELECT 1");
		details.put("sql_tag", "SELECT 2;;");
		// "sql_tag" wins over "sql". Only one trailing semicolon is dropped, so "SELECT 2;;"
		// becomes "SELECT 2;".
		assertEquals("(SELECT 2;) ISC_SOURCE_VIEW ", ((DataView) type.parse(1, "v", "V", details)).getViewName());
		details.remove("sql_tag");
		assertEquals("(SELECT 1) ISC_SOURCE_VIEW ", ((DataView) type.parse(1, "v", "V", details)).getViewName());
		details.remove("sql");
		// With neither key present the parse fails with IscBizException.
		assertThrows(IscBizException.class, () -> type.parse(1, "v", "V", details));
	}

	@Test
	void aMappingRefusesTheSameInputAndOutput() {
		long model = resource("DataModel.Struct", unique("s"), model(field("a", "STRING", true)));
		// The same model id serves as both input and output. The exception message must name the
		// resource number passed as the second parse argument.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ResourceType.get("DataMapping.FieldMapping").parse(1, "m_same", "M", io(model, model)));
		assertTrue(e.getMessage().contains("m_same"));
	}
}
