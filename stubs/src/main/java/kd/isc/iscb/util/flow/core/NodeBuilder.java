// Replacement for the base library's node builder.
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Application;

public class NodeBuilder {
	private final Node node;

	NodeBuilder(Node node) {
		this.node = node;
	}

	/** The application run when an execution arrives at the node. */
	public void biz(Application app) {
		app.compile(node);
		node.application = app;
	}

	/** Makes the node wait after its application until FlowRuntime.inject; the callback then runs. */
	public void callback(Application callback) {
		callback.compile(node);
		node.callback = callback;
	}
}
