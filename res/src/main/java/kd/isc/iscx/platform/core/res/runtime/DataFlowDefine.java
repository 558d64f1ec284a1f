package kd.isc.iscx.platform.core.res.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;

/**
 * A published version of a trigger (iscx_data_flow_define): its data flow, connectors, params and
 * run settings. Only "_id" values of references are read, so a define may be shared by threads.
 */
public final class DataFlowDefine {
	static {
		CacheableObjectManager.register(DataFlowDefine.class,
				id -> new DataFlowDefine(BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_define")));
	}

	private final DynamicObject define;
	/** Connector number of the flow => connector id */
	private final Map<String, Long> connectors = new HashMap<String, Long>();
	private Flow fiberFlow;

	public DataFlowDefine(DynamicObject define) {
		this.define = define;
		for (DynamicObject row : define.getDynamicObjectCollection("connectors")) {
			connectors.put(row.getString("connector_number"), row.getLong("connector_id"));
		}
	}

	public static DataFlowDefine get(long id) {
		return CacheableObjectManager.get(DataFlowDefine.class, id);
	}

	public long getId() {
		return define.getLong("id");
	}

	public String getName() {
		return define.getString("name");
	}

	public int getVesion() {
		return define.getInt("version");
	}

	public long getDataFlowTriggerId() {
		return define.getLong("data_flow_trigger_id");
	}

	public String getEventType() {
		return define.getString("event_type");
	}

	private DataFlow getDataFlow() {
		return (DataFlow) ResourceUtil.getResource(define.getLong("data_flow_id"));
	}

	public AbstractEventModel getEventModel() {
		return getDataFlow().getEventModel();
	}

	/**
	 * The connector set for a connector number of the flow, null when none is set.
	 */
	public Connector getConnector(String alias) {
		long id = D.l(connectors.get(alias));
		return id == 0 ? null : Connector.get(id);
	}

	/**
	 * The event model's trigger, bound to the connector of the event node's "$src" slot.
	 */
	public DataStreamTrigger getTrigger() {
		AbstractEventModel event = getEventModel();
		for (DataFlow.Node node : getDataFlow().getNodes()) {
			if (node.getResource().getId() == event.getId()) {
				return event.createTrigger(getConnector(node.getConnectors().get("$src")), getDataFlowTriggerId(),
						node.getId());
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("数据流“%s”中没有事件节点。",
				"DataFlowDefine_0", "isc-iscx-platform-core"), getDataFlow()));
	}

	/**
	 * The flow that each fiber runs: a node per node of the data flow, built by its data handler
	 * with the connectors of its slots (the event node has no application), and the lines.
	 */
	public synchronized Flow getFiberFlow() {
		if (fiberFlow == null) {
			DataFlow dataFlow = getDataFlow();
			Flow flow = new Flow(getName());
			flow.setSync(DataFlowNodeExecutionSync.IMPL);
			for (DataFlow.Node node : dataFlow.getNodes()) {
				NodeBuilder builder = flow.addNode(node.getId(), node.getTitle());
				if (node.getResource() instanceof DataHandler) {
					Map<String, Connector> slots = new HashMap<String, Connector>();
					for (Map.Entry<String, String> e : node.getConnectors().entrySet()) {
						slots.put(e.getKey(), getConnector(e.getValue()));
					}
					((DataHandler) node.getResource()).build(builder, Collections.<String, Object>emptyMap(), slots, false);
				}
			}
			for (DataFlow.Line line : dataFlow.getLines()) {
				flow.addTransition(line.getId(), line.getFrom(), line.getTo());
			}
			fiberFlow = flow;
		}
		return fiberFlow;
	}

	/**
	 * The nodes where fibers end and new fibers start, e.g. data queries.
	 */
	public int getTerminalNodeCount() {
		int count = 0;
		for (DataFlow.Node node : getDataFlow().getNodes()) {
			Resource res = node.getResource();
			if (res instanceof DataHandler && ((DataHandler) res).isFiberTerminal()) {
				count++;
			}
		}
		return count;
	}

	public int getMaxThreads() {
		return define.getInt("max_threads");
	}

	public int getWorkAreaSize() {
		return setting("work_area_size", 1000);
	}

	public int getMaxBatchSize() {
		return setting("max_batch_size", 100);
	}

	/**
	 * Seconds between two saves of a running stream's state.
	 */
	public int getCheckPoint() {
		return setting("check_point", 10);
	}

	public int getMaxRetryTimes() {
		return define.getInt("max_retry_times");
	}

	/**
	 * Minutes before retry number retryIndex (from 0): the interval grows by the set interval each
	 * time.
	 */
	public int getRetryInterval(int retryIndex) {
		return setting("retry_interval", 1) * (retryIndex + 1);
	}

	private int setting(String name, int defaultValue) {
		int value = define.getInt(name);
		return value > 0 ? value : defaultValue;
	}

	public LoggerLevel getLoggerLevel() {
		String level = D.s(define.getString("logger_level"));
		return level == null ? LoggerLevel.ERROR : LoggerLevel.valueOf(level);
	}

	public NoticeSend getSuccessNotice() {
		return getNotice("success_notice_id");
	}

	public NoticeSend getFailedNotice() {
		return getNotice("failed_notice_id");
	}

	private NoticeSend getNotice(String name) {
		long id = define.getLong(name);
		return id == 0 ? null : (NoticeSend) ResourceUtil.getResource(id);
	}

	public long getJobMutex() {
		return define.getLong("job_mutex");
	}

	/**
	 * The params grid as number => value; a value written as "<%...%>" is a script, evaluated now.
	 */
	public Map<String, Object> evalParamValues() {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (DynamicObject row : define.getDynamicObjectCollection("params")) {
			String value = D.s(row.getString("param_value"));
			if (value != null && value.startsWith("<%") && value.endsWith("%>")) {
				values.put(row.getString("param_number"),
						Script.compile(value.substring(2, value.length() - 2)).eval(new HashMap<String, Object>()));
			} else {
				values.put(row.getString("param_number"), value);
			}
		}
		return values;
	}

	/**
	 * The digest of a stream's params by the event's params model.
	 */
	public String digest(Map<String, Object> params) {
		return getEventModel().getParams().digest(params);
	}
}
