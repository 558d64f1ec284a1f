package kd.isc.iscx.platform.core.res.meta.dw;

/**
 * A connector slot of a data flow: the number that nodes use to name it, its name, and the type
 * of system it connects to.
 */
public final class ConnectorInfo {
	private final String number;
	private final String name;
	private final String type;

	ConnectorInfo(String number, String name, String type) {
		this.number = number;
		this.name = name;
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
