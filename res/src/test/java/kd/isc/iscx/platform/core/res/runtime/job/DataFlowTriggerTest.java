/*
 * Exercises the data flow trigger lifecycle against stored trigger records: saving publishes a new
 * define version, every start path and the enable operation are refused by the licence, a timer
 * trigger attempts starts on its schedule, and a business-event trigger reports what it listens
 * to. Each test builds its own source table and flow through Streams, then drives
 * DataFlowTriggerOpPlugin directly with the operation key the host would pass. Work that must run
 * despite the licence is saved as a stream record and run through DataStreamJob.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.Fixture;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTriggerOpPlugin;
import kd.isc.iscx.platform.core.res.runtime.DataStreamTrigger;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;

class DataFlowTriggerTest {
	/**
	 * The message every refused start path is expected to carry.
	 */
	private static final String REFUSED = "集成云许可已过期。";

	/**
	 * Loads the trigger fresh from storage on each call, so it reflects the latest save.
	 */
	private static DynamicObject trigger(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
	}

	/**
	 * Runs the plug-in's after-operation hook on a freshly loaded trigger, as the host does once
	 * the operation has run.
	 */
	private static void operate(String key, long trigger) {
		new DataFlowTriggerOpPlugin().afterExecuteOperation(key, new DynamicObject[] { trigger(trigger) });
	}

	@Test
	void savingATriggerPublishesItsNextDefineVersion() throws Exception {
		Streams s = new Streams(20);
		// manualFlow already published version 1 through Streams.publish; the extra settings are
		// key-value pairs written onto the trigger.
		long first = s.manualFlow("true", "work_area_size", 50, "logger_level", "ALL");
		// A second save publishes version 2 and repoints the trigger at it, so the ids read before
		// and after differ.
		operate("save", s.trigger);
		long second = DataFlowTrigger.get(s.trigger).getDataFlowId();
		assertEquals(Arrays.asList(1, 2), Arrays.asList(DataFlowDefine.get(first).getVesion(),
				DataFlowDefine.get(second).getVesion()));
		DataFlowDefine d = DataFlowDefine.get(second);
		assertEquals(s.trigger, d.getDataFlowTriggerId());
		// The settings given to manualFlow reappear on the define, and connector "src" resolves to
		// the connector Streams created.
		assertEquals(Arrays.<Object>asList(50, LoggerLevel.ALL, s.connector, "EventModel.Manual"),
				Arrays.<Object>asList(d.getWorkAreaSize(), d.getLoggerLevel(), d.getConnector("src").getId(), d.getEventType()));
		// The trigger param value "<%10 + 5%>" set in Streams.publish evaluates to 15.
		assertEquals(map("min_amount", 15), d.evalParamValues());
	}

	@Test
	void startingAndEnablingAreRefusedByTheLicenceAndDisablingWorks() throws Exception {
		Streams s = new Streams(20);
		s.manualFlow("true");
		final long id = s.trigger;
		final String number = trigger(id).getString("number");
		final List<Map<String, Object>> events = Arrays.asList(map("min_amount", 1), map("min_amount", 2));
		// Five entry points are checked: start by id, start by number, execute, start with event
		// data, and the enable operation.
		for (Executable start : Arrays.<Executable>asList(() -> DataFlowHelper.start(id), () -> DataFlowHelper.start(number),
				() -> DataFlowHelper.execute(id), () -> DataFlowHelper.start(id, events), () -> operate("enable", id))) {
			assertEquals(REFUSED, assertThrows(IscBizException.class, start).getMessage());
		}
		// Refused starts must not leave a stream record behind.
		assertEquals(0, BusinessDataServiceHelper.load("iscx_data_stream", "id",
				new QFilter[] { new QFilter("data_flow_trigger", "=", id) }).length);
		// A number no trigger has yields a not-found message instead of the licence message.
		assertEquals("编码是nope的数据流启动方案不存在",
				assertThrows(IscBizException.class, () -> DataFlowHelper.execute("nope")).getMessage());

		// The enable flag is saved directly, so the disable operation has something to clear.
		DynamicObject t = trigger(id);
		t.set("enable", true);
		SaveServiceHelper.save(new DynamicObject[] { t });
		operate("disable", id);
		assertFalse(DataFlowTrigger.get(id).isEnabled());
	}

	@Test
	void aTimerTriggerTriesAStartAtEachFireTimeOfItsScheduleUntilDisabled() throws Exception {
		Streams s = new Streams(20);
		long define = s.manualFlow("true");
		// each start evaluates the params (here: notes the second) before the licence refuses it
		String key = "attempts." + s.trigger, sys = "java.lang.System.";
		DynamicObject t = trigger(s.trigger);
		// The param script appends the current epoch second to a system property, so every
		// evaluation leaves a timestamp that can be compared afterwards.
		t.getDynamicObjectCollection("params").get(0).set("param_value", "<%" + sys + "setProperty('" + key + "', " + sys
				+ "getProperty('" + key + "', '') + Math.floor(" + sys + "currentTimeMillis() / 1000) + ' ')%>");
		SaveServiceHelper.save(new DynamicObject[] { t });
		operate("save", s.trigger);
		// The manual event's query is reused as the timer event's data provider.
		long query = ((ManualEvent) DataFlowDefine.get(define).getEventModel()).getQuery().getId();
		// The cron schedule fires at every even second.
		long event = Fixture.resource("EventModel.Timer", unique("tev"), map("data_provider", ref(query), "schedule",
				"*/2 * * * * ?"));
		DataStreamTrigger timer = ((TimerEvent) ResourceUtil.getResource(event)).createTrigger(Connector.get(s.connector),
				s.trigger, "ev");

		// Sleeps until 20 ms past the next second boundary, so the second computed below cannot
		// roll over before enable; for example, at 12.400 s it sleeps 620 ms.
		Thread.sleep(1020 - System.currentTimeMillis() % 1000);
		// first is the next even second strictly after now: now 13 gives 14, now 14 gives 16,
		// because the fire at 14 is already over.
		long now = System.currentTimeMillis() / 1000, first = now + 2 - now % 2;
		timer.enable();
		// A second enable must not schedule another timer, or each second would be recorded twice.
		timer.enable();
		// 4.5 s covers the fires at first and first+2, but not first+4, which is at least now+5.
		Thread.sleep(4500);
		timer.disable();
		// The extra 2 s wait shows that no fire happens after disable.
		Thread.sleep(2000);
		assertEquals(first + " " + (first + 2) + " ", System.getProperty(key));
		// Timer starts refused by the licence leave the trigger disabled.
		assertFalse(DataFlowTrigger.get(s.trigger).isEnabled());
	}

	@Test
	void aBusinessEventTriggerReportsWhatItListensToAndRunsOnEventData() throws Exception {
		Streams s = new Streams(20);
		long define = s.bizFlow();
		long link = Connector.get(s.connector).getDbLink();
		DataFlowEventStarterImpl starter = new DataFlowEventStarterImpl();
		EachTriggerInfo info = starter.findEventTriggerInfo(link, s.trigger);
		// requires is built from the select fields id and lines.qty, and events keeps the listed
		// order.
		assertEquals(s.table + "|save,audit|{\"id\":1,\"lines\":{\"qty\":1}}|" + s.trigger, info.getEntity() + "|"
				+ info.getEvents() + "|" + info.getRequires() + "|" + info.getTriggerId());
		// Another database link, or a trigger with no business event, finds nothing.
		assertNull(starter.findEventTriggerInfo(link + 1, s.trigger));
		assertNull(starter.findEventTriggerInfo(link, Fixture.save("iscx_data_flow_trigger", "number", unique("t"))));
		assertEquals(REFUSED, assertThrows(IscBizException.class,
				() -> starter.start(s.trigger, Arrays.asList(map("id", 7)))).getMessage());

		// behind the licence: a stream on two events runs a fiber per event
		long id = s.stream(define, Arrays.asList(map("id", 7, "name", "x", "amount", 70), map("id", 8, "name", "y")));
		new DataStreamJob(id, "n", 0, true).run();
		// A summary of 2 total and 2 completed shows that each event ran as its own fiber.
		assertEquals("S|总行数:2, 完成:2", Streams.load(id).getString("state") + "|" + Streams.load(id).getString("context"));
	}
}
