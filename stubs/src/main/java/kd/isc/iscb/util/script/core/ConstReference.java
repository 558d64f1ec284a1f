// Replacement for the base library's constant script reference: a name bound at eval that the script only reads.
package kd.isc.iscb.util.script.core;

public class ConstReference extends Reference {
	public ConstReference(String name) {
		super(name);
	}
}
