/*
 * Tests the data stream list. Failed rows get a red state cell. retry runs only created or failed
 * streams, and starts a waiting job instead of adding a second one. The list also opens log and
 * trace lists and the process diagram, and terminates a stream's jobs. Streams are saved directly
 * because the licence refuses creating them through the engine; the flow, trigger, list and pks
 * helpers come from DataFlowTriggerScreensTest.
 */
package kd.isc.iscx.formplugin.runtime;

import static kd.isc.iscx.formplugin.runtime.DataFlowTriggerScreensTest.*;
import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

class DataStreamListPluginTest {
	/** Streams of one trigger in the given states, saved as the engine saves them (the licence refuses creating them). */
	static long[] streams(String... states) throws Exception {
		// All streams share one flow, trigger and define; they differ only in state. Each starts
		// with execute_count 0 and min_amount 10.
		long[] flow = flow(unique("dsl"));
		long trigger = saveTrigger(flow[0], flow[3]);
		long define = BusinessDataServiceHelper.loadSingle(trigger, "iscx_data_flow_trigger").getLong("data_flow_def");
		long[] ids = new long[states.length];
		for (int i = 0; i < states.length; i++) {
			ids[i] = save("iscx_data_stream", "number", unique("S"), "data_flow_trigger", trigger, "data_flow_def", define,
					"event_type", "EventModel.Manual", "version", 1, "state", states[i], "params_tag", "{\"min_amount\":10}",
					"execute_count", 0);
		}
		return ids;
	}

	static FormView streamList(long... ids) {
		// Boxed into Long values for the "in" filter's list.
		Long[] pks = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			pks[i] = ids[i];
		}
		return list("iscx_data_stream", new QFilter("id", "in", Arrays.asList(pks)));
	}

	static DynamicObject stream(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
	}

	/** A job of the stream waiting an hour. */
	static void waitingJob(long id) {
		// Scheduled an hour ahead, so the job is still waiting when retry or terminate acts on the
		// stream.
		JobEngine.submit(new DataStreamJob(id, "waiting", 0, false), new Timestamp(System.currentTimeMillis() + 3600000));
	}

	@Test
	void failedRowsAreRedAndRetryRunsCreatedAndFailedStreams() throws Exception {
		// Only the F stream should be styled; C and S rows keep the default colour.
		long[] ids = streams("C", "F", "S");
		waitingJob(ids[1]);
		FormView list = streamList(ids);
		List<CellStyle> styles = list.<BillList>getControl(BillList.KEY).getCellStyles();
		assertEquals(1, styles.size());
		assertEquals("state", styles.get(0).getFieldKey());
		assertEquals("rgb(251,35,35)", styles.get(0).getForeColor());
		// The style's row index points into the grid's current rows; that row's key must be the
		// failed stream.
		assertEquals(ids[1], list.<BillList>getControl(BillList.KEY).getCurrentListAllRowCollection().get(styles.get(0).getRow())
				.getPrimaryKeyValue());

		list.selectRows(ids[0], ids[1], ids[2]);
		list.invokeOperation("retry");
		// Two jobs, for C and F; S is not counted.
		assertEquals("success: 本次重试操作一共提交了2个数据流的后台任务，请稍候刷新列表查看状态。", list.getNotifications().get(0).toString());
		// the waiting job was started, not doubled
		assertTrue(JobEngine.awaitIdle(20000));
		for (long id : ids) {
			assertEquals("S", stream(id).getString("state"));
		}
		assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(stream(ids[0]).getInt("execute_count"),
				stream(ids[1]).getInt("execute_count"), stream(ids[2]).getInt("execute_count")));

		list.selectRows(ids[2]);
		// With only S selected, retry is refused as notification 1.
		list.invokeOperation("retry");
		assertEquals("error: 所选任务状态不符合要求，不能重试。", list.getNotifications().get(1).toString());
	}

	@Test
	void streamListOpensLogsTracesAndProcessViewAndTerminatesJobs() throws Exception {
		long id = streams("C")[0];
		// One log row and one trace row, so each list must show exactly that record.
		long log = save("iscx_data_stream_log", "data_stream", id, "node", "ev");
		long trace = save("iscx_data_stream_trace", "data_stream", id, "state", "S");
		waitingJob(id);
		FormView list = streamList(id);
		list.selectRows(id);
		list.invokeOperation("view_log");
		list.invokeOperation("view_trace");
		// Terminate removes every job owned by the stream and leaves its state at C.
		list.invokeOperation("terminate");
		assertTrue(JobEngine.getJobsWithOwnerId(id).isEmpty());
		assertEquals("C", stream(id).getString("state"));
		assertEquals("iscx_data_stream_log", list.getChildren().get(0).getFormShowParameter().getFormId());
		assertEquals(Collections.singleton(log), pks(list.getChildren().get(0)));
		assertEquals("iscx_data_stream_trace", list.getChildren().get(1).getFormShowParameter().getFormId());
		assertEquals(Collections.singleton(trace), pks(list.getChildren().get(1)));

		list.clickHyperLink("number", id);
		// The number link opens the diagram as the third child. Its caption carries the stream
		// number, and it gets the flow id (reached through the define) and the stream id.
		FormView process = list.getChildren().get(2);
		DynamicObject s = stream(id);
		assertEquals("iscx_res_df_flow_diagram", process.getFormShowParameter().getFormId());
		assertEquals("数据流执行过程 - " + s.getString("number"), process.getFormShowParameter().getCaption());
		long flow = BusinessDataServiceHelper.loadSingle(s.getLong("data_flow_def"), "iscx_data_flow_define").getLong("data_flow_id");
		assertEquals(flow, process.getFormShowParameter().getCustomParams().get("id"));
		assertEquals(id, process.getFormShowParameter().getCustomParams().get("data_stream_id"));
	}
}
