/*
 * Records the execution state of each data-flow node into flow runtime properties, so it can be
 * traced later. Each lifecycle callback writes string values into a per-node map held in the
 * runtime property "acts", or in "<parent id>/acts" when the node runs inside a different flow
 * called from a parent node. Transitions taken are flagged in the "trans" property. `ready` stamps
 * start_time, while `complete`, `fail`, `leapOver` and `stop` stamp end_time and derive elapsed
 * milliseconds from it. The class has no fields, so the shared `IMPL` instance keeps all its state
 * in the runtime.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class DataFlowNodeExecutionSync implements NodeExecutionSync {
	public static final NodeExecutionSync IMPL = new DataFlowNodeExecutionSync();

	private DataFlowNodeExecutionSync() {

	}

	@Override
	public String newId(VariableScope define, FlowRuntime runtime) {
		return null;
	}

	@Override
	public void begin(Execution e) {
		setPath(e);
		setState(e, "state", "arrived");
	}

	@Override
	public void complete(Execution e) {
		setState(e, "state", "completed");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void suspend(Execution e) {
		setState(e, "state", "suspended");
	}

	@Override
	public void resume(Execution e) {
		setState(e, "state", "running");
	}

	@Override
	public void fail(Execution e) {
		setState(e, "state", "failed");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void terminate(Execution e) {
		// A node already marked completed keeps that state rather than being relabelled
		// terminated, but its end_time is still overwritten.
		if (!"completed".equals(getState(e, "state"))) {
			setState(e, "state", "terminated");
		}
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public void reenter(Execution e) {
		setPath(e);
	}

	@Override
	public void ready(Execution e) {
		setState(e, "state", "ready");
		setState(e, "start_time", new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public void started(Execution e) {
		Node node = (Node) e.getDefine();
		// A node without a callback is marked completed as soon as it starts; otherwise it is
		// marked started.
		if (node.getCallback() == null) {
			setState(e, "state", "completed");
		} else {
			setState(e, "state", "started");
		}
	}

	@Override
	public void leapOver(Execution e) {
		setState(e, "state", "ignored");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	/**
	 * Parses the stored start_time string back with `D.t`. If there is no start_time, or the
	 * difference is zero or negative, no elapsed value is written. For example, start 10:00:00.000
	 * and now 10:00:01.250 stores "1250".
	 */
	private static void setElapsedTime(Execution e) {
		Timestamp started = D.t(getState(e, "start_time"));
		if (started == null) {
			return;
		}
		long elapsed = System.currentTimeMillis() - started.getTime();
		if (elapsed <= 0) {
			return;
		}
		setState(e, "elapsed", String.valueOf(elapsed));
	}

	/**
	 * Returns null when the "acts" map is absent or has no entry for this node.
	 */
	public static String getState(Execution e, String key) {
		String name = getStatePropertyName(e, "acts");
		Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
		if (acts == null) {
			return null;
		}
		String id = e.getDefine().getId();
		Map<String, String> info = (Map<String, String>) acts.get(id);
		if (info == null) {
			return null;
		}
		return info.get(key);
	}

	@SuppressWarnings("unchecked")
	private static void setState(Execution e, String key, String value) {
		FlowRuntime runtime = e.getRuntime();
		String nodeId = e.getDefine().getId();
		innerSetState(runtime, e, nodeId, key, value);
	}

	private static void innerSetState(FlowRuntime runtime, Execution e, String nodeId, String key, String value) {
		String name = getStatePropertyName(e, "acts");
		Map<String, Object> acts = (Map<String, Object>) runtime.getProperty(name);
		if (acts == null) {
			// The `LinkedHashMap` keeps nodes in the order they first recorded state.
			acts = new LinkedHashMap<>();
			runtime.setProperty(name, acts);
		}
		Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
		if (info == null) {
			// A new map is created for a node seen for the first time; the put below registers it,
			// and re-putting an existing map is harmless.
			info = new HashMap<>();
		}
		info.put(key, value);
		acts.put(nodeId, info);
	}

	public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
		Map<String, Object> data = new LinkedHashMap<String, Object>(16);
		data.put("node_name", runtime.getFlow().getNode(nodeId).getTitle());
		// Reads the unprefixed "acts" property, so states that were stored under a "<parent
		// id>/acts" name are not found here.
		Map<String, Object> acts = (Map<String, Object>) runtime.getProperty("acts");
		if (acts != null) {
			Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
			if (info != null) {
				data.put("state", info.get("state"));
				data.put("start_time", info.get("start_time"));
				data.put("end_time", info.get("end_time"));
				data.put("elapsed", TraceType.getTime(D.i(info.get("elapsed"))));
				if (D.x(info.get("is_start"))) {
					data.put("is_start", Boolean.TRUE);
				}
			}
		}
		return data;
	}

	private void setPath(Execution e) {
		String id = e.getTransitionId();
		if (id == null) {
			return;
		}
		String name = getStatePropertyName(e, "trans");
		Map<String, String> trans = (Map<String, String>) e.getRuntime().getProperty(name);
		if (trans == null) {
			trans = new LinkedHashMap<>();
			e.getRuntime().setProperty(name, trans);
		}
		trans.put(id, "true");
	}

	/**
	 * Walks up from the parent until it reaches an execution whose define id is "$", then takes
	 * that execution's parent. If that parent exists and belongs to another flow, its id prefixes
	 * the name; for example, a call from outer node "n5" yields "n5/acts". A null execution
	 * returns the plain name.
	 */
	private static String getStatePropertyName(Execution e, String name) {
		if (e == null) {
			return name;
		}
		Execution parent = e.getParent();
		while (!"$".equals(parent.getDefine().getId())) {
			parent = parent.getParent();
		}
		parent = parent.getParent();
		if (parent != null) {
			ProcessElement parentDefine = parent.getDefine();
			if (parentDefine.getFlow() != e.getDefine().getFlow()) {
				name = parentDefine.getId() + "/" + name;
			}
		}
		return name;
	}

	public static void stop(Execution e) {
		// The execution is stopped first, then recorded as stopped with its end time and elapsed
		// time.
		e.stop();
		setState(e, "state", "stopped");
		setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	public static void setStartNode(FlowRuntime runtime, String nodeId) {
		// Passing a null execution makes the name resolve to plain "acts", where `getTraceInfo`
		// reads is_start back as `Boolean.TRUE`.
		innerSetState(runtime, null, nodeId, "is_start", "true");
	}
}
