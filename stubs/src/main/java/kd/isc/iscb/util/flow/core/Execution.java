// Replacement for the base library's flow execution (the root one, or one node visit).
package kd.isc.iscb.util.flow.core;

public class Execution {
	private final FlowRuntime runtime;
	private final String id;
	private final ProcessElement define;
	private final Execution parent;
	private final String transitionId;
	volatile boolean appStarted;
	boolean injected;
	boolean failed;
	boolean stopped;

	Execution(FlowRuntime runtime, String id, ProcessElement define, Execution parent, String transitionId) {
		this.runtime = runtime;
		this.id = id;
		this.define = define;
		this.parent = parent;
		this.transitionId = transitionId;
	}

	public String getId() {
		return id;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	public ProcessElement getDefine() {
		return define;
	}

	public Execution getParent() {
		return parent;
	}

	/** The transition this execution was reached through; null for a startup node. */
	public String getTransitionId() {
		return transitionId;
	}

	/** Variables live on the root execution. */
	public Object get(String name) {
		return runtime.get(name);
	}

	public void set(String name, Object value) {
		runtime.set(name, value);
	}

	/** Called by an application: this branch ends when it returns, without taking its transitions. */
	public void stop() {
		stopped = true;
	}

	public boolean isAppStarted() {
		return appStarted;
	}
}
