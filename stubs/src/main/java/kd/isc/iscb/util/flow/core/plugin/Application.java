// Replacement for the base library's node application plug-in.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {
	/** Called once when the application is set on a node. */
	void compile(VariableScope scope);

	void invoke(Execution e);
}
