/*
 * Invoked once per fiber at a filter node: it reads the fiber's input, evaluates the condition,
 * and either counts the node as completed or stops the fiber, adding the time spent to the stream
 * on both paths.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Lets a fiber go on only when the filter's condition holds for its data ($data, and $connection
 * when the filter needs one); otherwise the fiber stops here as omitted.
 */
public class DataFilterApplication implements Application {
	/**
	 * Null when no connector is set for the filter's slot; the condition is then evaluated without
	 * $connection.
	 */
	private final Connector connector;
	private final DataFilter filter;

	public DataFilterApplication(Connector connector, DataFilter filter) {
		this.connector = connector;
		this.filter = filter;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long start = System.currentTimeMillis();
		try {
			Map<String, Object> data = Util.getInputData(e, filter);
			if (test(e, data)) {
				FiberTask.incCompletedCount(e);
			} else {
				FiberTask.stopCurrentFiber(e);
				// The stream's omitted count rises only when the filter asks for it; the fiber is
				// stopped either way.
				if (filter.isRefreshOmmittedCounter()) {
					FiberTask.getCurrentTask(e).getStream().getCounter().incOmmittedCount();
				}
			}
		} finally {
			// In finally so the elapsed time is added even when test throws.
			DataStream.addElapsedTime(e, start);
		}
	}

	private boolean test(Execution e, Map<String, Object> data) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$data", data);
		try {
			if (connector == null) {
				return D.x(filter.getCondition().eval(ctx));
			}
			// The connection is closed as soon as the condition has been evaluated.
			try (ConnectionWrapper cn = connector.getConnection()) {
				ctx.put("$connection", cn);
				return D.x(filter.getCondition().eval(ctx));
			}
		} catch (Throwable err) {
			ProcessElement node = e.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(), filter.getInput(), data, err);
		}
	}
}
