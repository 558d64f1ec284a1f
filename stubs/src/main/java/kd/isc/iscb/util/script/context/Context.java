// Replacement for the base library's read-only name lookup that scripts can read.
package kd.isc.iscb.util.script.context;

public interface Context {
	Object get(String property);

	boolean set(String property, Object value);

	boolean contains(String property);
}
