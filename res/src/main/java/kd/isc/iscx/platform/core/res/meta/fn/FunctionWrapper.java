package kd.isc.iscx.platform.core.res.meta.fn;

/**
 * A function resource that a script may use under its alias, with the connector slot it runs on.
 */
public final class FunctionWrapper {
	private final long id;
	private final String alias;
	private final String connector;

	public FunctionWrapper(long id, String alias, String connector) {
		this.id = id;
		this.alias = alias;
		this.connector = connector;
	}

	@Override
	public String toString() {
		return alias + "(" + id + "@" + connector + ")";
	}
}
