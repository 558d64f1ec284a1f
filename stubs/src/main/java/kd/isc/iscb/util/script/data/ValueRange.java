// Replacement for the base library's value range: the lower and upper bound of a filter value.
package kd.isc.iscb.util.script.data;

public class ValueRange {
	private final Object lbound;
	private final Object ubound;

	public ValueRange(Object lbound, Object ubound) {
		this.lbound = lbound;
		this.ubound = ubound;
	}

	public Object getLBound() {
		return lbound;
	}

	public Object getUBound() {
		return ubound;
	}
}
