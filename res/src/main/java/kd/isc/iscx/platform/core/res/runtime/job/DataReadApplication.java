/*
 * Invoked once per fiber at a read node; the time spent is added to the stream whether the read
 * succeeds or fails.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataReader;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;

/**
 * Reads from the source system with the fiber's input as key, filling the fiber's output.
 */
public class DataReadApplication implements Application {
	private final Connector connector;
	private final AbstractDataReader reader;

	public DataReadApplication(Connector connector, AbstractDataReader reader) {
		this.connector = connector;
		this.reader = reader;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long start = System.currentTimeMillis();
		try {
			Map<String, Object> key = Util.getInputData(e, reader);
			Map<String, Object> data = Util.getOutputData(e, reader);
			// The connection is opened for this one read and closed right after it.
			try (ConnectionWrapper cn = connector.getConnection()) {
				reader.doRead(e, cn, key, data);
			} catch (Throwable err) {
				ProcessElement node = e.getDefine();
				throw new DataFlowException(node.getId(), node.getTitle(), reader.getInput(), key, err);
			}
		} finally {
			DataStream.addElapsedTime(e, start);
		}
	}
}
