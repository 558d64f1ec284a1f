// Replacement for the base library's data type.
package kd.isc.iscb.util.dt;

public abstract class DataType {
	/** Converts a value to this type; null stays null. */
	public abstract Object narrow(Object value);

	/** Converts a narrowed value to what JDBC binds. */
	public Object forSave(Object value) {
		return value;
	}
}
