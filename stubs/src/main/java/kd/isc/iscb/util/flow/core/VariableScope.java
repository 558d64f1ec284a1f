// Replacement for the base library's flow element that scopes variables (the type the plug-ins compile against).
package kd.isc.iscb.util.flow.core;

public abstract class VariableScope {
}
