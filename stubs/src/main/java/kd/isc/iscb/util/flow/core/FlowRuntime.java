// Replacement for the base library's flow instance: a small sequential engine.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class FlowRuntime {
	private final Flow flow;
	private final String id;
	private final Execution root;
	private final Map<String, Object> variables = new LinkedHashMap<>();
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final Map<String, Object> transientProperties = new HashMap<>();
	/** Node executions not finished yet, in arrival order: to run, running, waiting, injected or failed. */
	private final Map<String, Execution> live = new LinkedHashMap<>();
	private String[] startup;
	private boolean started;
	private int seq;

	FlowRuntime(Flow flow, String id, String rootId) {
		this.flow = flow;
		this.id = id;
		this.root = new Execution(this, rootId == null ? newId(flow) : rootId, flow, null, null);
	}

	public Flow getFlow() {
		return flow;
	}

	public Execution getRootExecution() {
		return root;
	}

	/** A node execution that has not finished yet, else null. */
	public synchronized Execution getExecution(String executionId) {
		return live.get(executionId);
	}

	public Object get(String name) {
		return variables.get(name);
	}

	public void set(String name, Object value) {
		variables.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/** Saved by toJson; a java.util.Set value comes back as a Set. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	/** The run leaves from these nodes: their applications are skipped, their transitions taken. */
	public void setStartup(String[] nodeIds) {
		this.startup = nodeIds;
	}

	public synchronized boolean isClosed() {
		return started && live.isEmpty();
	}

	/**
	 * Runs node applications along the transitions until no execution can go on: all ended, stopped,
	 * or waiting for inject. A failing application fails its execution (run again by the next resume)
	 * and its error propagates.
	 */
	public void resume() {
		if (!started) {
			start();
		}
		Execution e;
		while ((e = next()) != null) {
			run(e);
		}
	}

	/**
	 * Lets an execution waiting at a node with a callback go on (its callback runs) at the next resume;
	 * false if no such execution waits. The value is not used: the callers pass null.
	 */
	public synchronized boolean inject(String executionId, Object value) {
		Execution e = live.get(executionId);
		if (e == null || !e.appStarted || e.injected || ((Node) e.getDefine()).getCallback() == null) {
			return false;
		}
		e.injected = true;
		return true;
	}

	public void terminate() {
		List<Execution> list;
		synchronized (this) {
			started = true;
			list = new ArrayList<>(live.values());
			live.clear();
		}
		for (Execution e : list) {
			flow.sync.terminate(e);
		}
	}

	private void start() {
		started = true;
		if (startup == null) {
			for (Node n : flow.getNodes()) {
				if (!isTarget(n.getId())) {
					arrive(n, null);
				}
			}
			return;
		}
		for (String nodeId : startup) {
			Execution e = arrive(flow.getNode(nodeId), null);
			flow.sync.begin(e);
			flow.sync.leapOver(e);
			leave(e);
		}
	}

	private boolean isTarget(String nodeId) {
		for (String[] t : flow.transitions) {
			if (t[2].equals(nodeId)) {
				return true;
			}
		}
		return false;
	}

	private synchronized Execution next() {
		for (Execution e : live.values()) {
			if (!e.appStarted || e.injected || e.failed) {
				return e;
			}
		}
		return null;
	}

	private void run(Execution e) {
		NodeExecutionSync sync = flow.sync;
		Node node = (Node) e.getDefine();
		boolean resumed = e.injected;
		if (e.failed) {
			e.failed = false;
			sync.reenter(e);
		} else if (resumed) {
			sync.resume(e);
		} else {
			sync.begin(e);
		}
		try {
			if (resumed) {
				node.getCallback().invoke(e);
			} else {
				e.appStarted = true;
				if (node.getApplication() != null) {
					node.getApplication().invoke(e);
				}
			}
		} catch (Throwable err) {
			e.failed = true;
			sync.fail(e);
			throw err;
		}
		if (e.stopped) {
			remove(e);
			return;
		}
		if (!resumed) {
			sync.started(e);
			if (node.getCallback() != null) {
				return; // waits for inject
			}
		}
		sync.complete(e);
		leave(e);
	}

	private Execution arrive(Node node, String transitionId) {
		Execution e = new Execution(this, newId(node), node, root, transitionId);
		synchronized (this) {
			live.put(e.getId(), e);
		}
		flow.sync.ready(e);
		return e;
	}

	private void leave(Execution e) {
		remove(e);
		for (String[] t : flow.transitions) {
			if (t[1].equals(e.getDefine().getId())) {
				arrive(flow.getNode(t[2]), t[0]);
			}
		}
	}

	private synchronized void remove(Execution e) {
		live.remove(e.getId());
	}

	private String newId(ProcessElement define) {
		String s = flow.sync.newId(define, this);
		return s != null ? s : String.valueOf(++seq);
	}

	/** A JSON-friendly snapshot: variables, properties and live executions (transient properties are not saved). */
	public synchronized Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("root", root.getId());
		json.put("seq", seq);
		json.put("started", started);
		json.put("startup", startup == null ? null : Arrays.asList(startup));
		json.put("variables", new LinkedHashMap<>(variables));
		Map<String, Object> props = new LinkedHashMap<>();
		List<String> sets = new ArrayList<>();
		for (Map.Entry<String, Object> p : properties.entrySet()) {
			Object v = p.getValue();
			if (v instanceof Set) {
				sets.add(p.getKey());
				v = new ArrayList<>((Set<?>) v);
			}
			props.put(p.getKey(), v);
		}
		json.put("properties", props);
		json.put("sets", sets);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Execution e : live.values()) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", e.getId());
			m.put("node", e.getDefine().getId());
			m.put("transition", e.getTransitionId());
			m.put("app_started", e.appStarted);
			m.put("injected", e.injected);
			m.put("failed", e.failed);
			list.add(m);
		}
		json.put("executions", list);
		return json;
	}

	@SuppressWarnings("unchecked")
	static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
		FlowRuntime r = new FlowRuntime(flow, D.s(json.get("id")), D.s(json.get("root")));
		r.seq = D.i(json.get("seq"));
		r.started = D.x(json.get("started"));
		List<?> startup = (List<?>) json.get("startup");
		if (startup != null) {
			r.startup = startup.toArray(new String[0]);
		}
		r.variables.putAll((Map<String, Object>) json.get("variables"));
		r.properties.putAll((Map<String, Object>) json.get("properties"));
		for (Object name : (List<?>) json.get("sets")) {
			r.properties.put((String) name, new HashSet<>((List<?>) r.properties.get(name)));
		}
		for (Object o : (List<?>) json.get("executions")) {
			Map<?, ?> m = (Map<?, ?>) o;
			Execution e = new Execution(r, D.s(m.get("id")), flow.getNode(D.s(m.get("node"))), r.root,
					D.s(m.get("transition")));
			e.appStarted = D.x(m.get("app_started"));
			e.injected = D.x(m.get("injected"));
			e.failed = D.x(m.get("failed"));
			r.live.put(e.getId(), e);
		}
		return r;
	}
}
