package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

/**
 * A query inside a flow: the fiber ends here, handing its data to a new stream task as the query's
 * params; each row that task reads starts a fiber from this node.
 */
public class DataQueryApplication implements Application {
	private final Connector connector;
	private final AbstractDataQuery query;

	public DataQueryApplication(Connector connector, AbstractDataQuery query) {
		this.connector = connector;
		this.query = query;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void invoke(Execution e) {
		long start = System.currentTimeMillis();
		DataStream stream = FiberTask.getCurrentTask(e).getStream();
		Map<String, Object> params = (Map<String, Object>) e.get(query.getInput().getVariableName());
		// A query without params (an empty input model) gets an empty map.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		stream.getWorkArea().enqueue(new StreamTask(stream, e.getDefine().getId(), query, connector, params));
		FiberTask.incCompletedCount(e);
		DataFlowNodeExecutionSync.stop(e);
		DataStream.addElapsedTime(e, start);
	}
}
