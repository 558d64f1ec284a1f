// Replacement for the base library's flow element (a flow or one of its nodes).
package kd.isc.iscb.util.flow.core;

public abstract class ProcessElement extends VariableScope {
	private final String id;
	private final String title;

	ProcessElement(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public abstract Flow getFlow();
}
