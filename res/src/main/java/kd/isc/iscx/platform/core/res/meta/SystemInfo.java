package kd.isc.iscx.platform.core.res.meta;

/**
 * A connector slot that a resource needs: the slot name (e.g. "$src"), the scope (catalog number)
 * of the system it talks to, and a label for the slot.
 */
public final class SystemInfo {
	private final String name;
	private final String scope;
	private final String label;

	public SystemInfo(String name, String scope, String label) {
		this.name = name;
		this.scope = scope;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getScope() {
		return scope;
	}

	public String getLabel() {
		return label;
	}
}
