// Replacement for the base library's script reference: a compile-context name whose value is bound at eval.
package kd.isc.iscb.util.script.core;

public class Reference {
	private final String name;

	public Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	public String getName() {
		return name;
	}
}
