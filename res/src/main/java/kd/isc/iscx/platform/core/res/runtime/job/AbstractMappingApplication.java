/*
 * Base for flow nodes that move data between a source system and a target system through two
 * connectors. The constructor rejects a missing connector on either side with a localized error
 * that names the handler. `invoke` reads the node's input and output maps through `Util`. It opens
 * a source connection, then a target connection, and passes both with the maps to the subclass's
 * `invoke`. Any failure is wrapped in a `DataFlowException`, and the elapsed time is added to the
 * node counter whether the call succeeds or throws.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractMappingApplication implements Application {
	private DataHandler res;
	private Connector $src;
	private Connector $tar;

	protected AbstractMappingApplication(DataHandler res, Connector $src, Connector $tar) {
		this.res = res;
		this.$src = $src;
		this.$tar = $tar;
		if ($src == null) {
			throw new IscBizException(String.format(ResManager
					.loadKDString("数据流中没有给“%s”指定来源系统的连接器。", "AbstractMappingApplication_3", "isc-iscx-platform-core", new Object[0]), res));
		}
		if ($tar == null) {
			throw new IscBizException(String.format(ResManager
					.loadKDString("数据流中没有给“%s”指定目标系统的连接器。", "AbstractMappingApplication_4", "isc-iscx-platform-core", new Object[0]), res));
		}
	}

	@Override
	public void compile(VariableScope scope) {

	}

	@Override
	public final void invoke(Execution e) {
		// Taken before `innerInvoke` so the finally block can measure the full run, including
		// connection setup and failures.
		long start = System.currentTimeMillis();
		try {
			innerInvoke(e);
		} finally {
			DataStream.addElapsedTime(e, start);
		}
	}

	private void innerInvoke(Execution e) {
		// These two reads happen outside the try below, so an exception thrown here propagates
		// without being wrapped in a `DataFlowException`.
		Map<String, Object> src = Util.getInputData(e, res);
		Map<String, Object> tar = Util.getOutputData(e, res);
		try (ConnectionWrapper $src = this.$src.getConnection()) {
			// Nested try-with-resources: the target connection is closed before the source
			// connection, and a failure opening either one still reaches the catch below.
			try (ConnectionWrapper $tar = this.$tar.getConnection()) {
				invoke(e, $src, $tar, src, tar);
			}
		} catch (Throwable err) {
			ProcessElement n = e.getDefine();
			// The wrapped error carries the node id and title, the handler's input, and the source
			// map read for this execution.
			throw new DataFlowException(n.getId(), n.getTitle(), res.getInput(), src, err);
		}
	}

	protected abstract void invoke(Execution e, ConnectionWrapper $src, ConnectionWrapper $tar, Map<String, Object> src, Map<String, Object> tar);
}
