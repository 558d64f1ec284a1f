// Replacement for the base library's listener of node execution steps.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface NodeExecutionSync {
	/** The id of a new execution of define; null lets the engine number it. */
	String newId(VariableScope define, FlowRuntime runtime);

	/** Created on arrival through a transition (or as a startup node). */
	void ready(Execution e);

	/** About to run the node's application. */
	void begin(Execution e);

	/** The application returned (the node then completes, or waits when it has a callback). */
	void started(Execution e);

	void complete(Execution e);

	/** The application or callback threw. */
	void fail(Execution e);

	/** The runtime was terminated while e was live. */
	void terminate(Execution e);

	/** A startup node: its application is skipped and its transitions are taken. */
	void leapOver(Execution e);

	/** Not called by this engine: it has no pause step. */
	void suspend(Execution e);

	/** An injected execution goes on (its callback runs). */
	void resume(Execution e);

	/** A failed execution is run again. */
	void reenter(Execution e);
}
