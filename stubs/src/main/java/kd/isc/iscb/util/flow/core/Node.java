// Replacement for the base library's flow node.
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Application;

public class Node extends ProcessElement {
	private final Flow flow;
	Application application;
	Application callback;

	Node(Flow flow, String id, String title) {
		super(id, title);
		this.flow = flow;
	}

	@Override
	public Flow getFlow() {
		return flow;
	}

	public Application getApplication() {
		return application;
	}

	/** Non-null marks a node whose execution waits, after its application ran, until it is injected. */
	public Application getCallback() {
		return callback;
	}
}
