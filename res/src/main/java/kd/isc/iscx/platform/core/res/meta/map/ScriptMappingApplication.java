/*
 * Runs a ScriptMapping's script against one record, and the script writes its results into tar.
 * Each run builds a new context that binds the source and target maps, both connections, a self
 * connection and a service invoker for each side. Inside a job, the stream context is also added,
 * and the current fiber is stopped when the script has marked tar as ignored. The static doMapping
 * does the same without a job and returns the filled target.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class ScriptMappingApplication extends AbstractMappingApplication {
	private ScriptMapping res;

	protected ScriptMappingApplication(ScriptMapping res, Connector srcConnector, Connector tarConnector) {
		super(res, srcConnector, tarConnector);
		this.res = res;
	}

	@Override
	protected void invoke(Execution e, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src, Map<String, Object> tar) {
		Map<String, Object> ctx = createContext(srcConn, tarConn, src, tar);
		// Added before eval so the script can see stream-level values; the standalone doMapping
		// does not have them.
		DataTaskUtil.appendStreamContext(e, ctx);
		res.getScript().eval(ctx);
		// Checked only after the script has run, since the script is what marks the target as
		// ignored.
		if (MarkedReader.isIgnored(tar)) {
			FiberTask.stopCurrentFiber(e);
		}
	}

	public static Map<String, Object> doMapping(ScriptMapping res, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		Map<String, Object> ctx = createContext(srcConn, tarConn, src, tar);
		res.getScript().eval(ctx);
		return tar;
	}

	private static Map<String, Object> createContext(ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src, Map<String, Object> tar) {
		// A new map for each record, so variables set by the script do not carry over to the next
		// record.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("src", src);
		ctx.put("tar", tar);
		ctx.put("$src", srcConn);
		ctx.put("$tar", tarConn);
		ctx.put("$this", new SelfConnection());
		ctx.put("$tar_service", new ServiceInvoker(tarConn, null));
		ctx.put("$src_service", new ServiceInvoker(srcConn, null));
		return ctx;
	}
}
