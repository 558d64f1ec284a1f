// Replacement for the base library's flow definition: nodes, transitions and the step listener.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class Flow extends ProcessElement {
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	/** {id, from, to} */
	final List<String[]> transitions = new ArrayList<>();
	NodeExecutionSync sync;

	/** The flow's id is "$", the define id of every root execution. */
	public Flow(String title) {
		super("$", title);
	}

	@Override
	public Flow getFlow() {
		return this;
	}

	public NodeBuilder addNode(String id, String title) {
		Node node = new Node(this, id, title);
		nodes.put(id, node);
		return new NodeBuilder(node);
	}

	public void addTransition(String id, String from, String to) {
		transitions.add(new String[] { id, from, to });
	}

	public void setSync(NodeExecutionSync sync) {
		this.sync = sync;
	}

	public Node getNode(String id) {
		return nodes.get(id);
	}

	Iterable<Node> getNodes() {
		return nodes.values();
	}

	public FlowRuntime newInstance(String id) {
		return new FlowRuntime(this, id, null);
	}

	/** Restores a runtime saved by FlowRuntime.toJson (after a JSON text round trip). */
	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntime.fromJson(this, json);
	}
}
