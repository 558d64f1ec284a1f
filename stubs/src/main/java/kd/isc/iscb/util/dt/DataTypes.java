// Replacement for the base library's primitive data types.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;

public final class DataTypes {
	public static final DataType STRING = new Primitive("STRING");
	public static final DataType INT = new Primitive("INT");
	public static final DataType LONG = new Primitive("LONG");
	public static final DataType DECIMAL = new Primitive("DECIMAL");
	public static final DataType BOOLEAN = new Primitive("BOOLEAN");
	public static final DataType DATE = new Primitive("DATE");
	public static final DataType DATETIME = new Primitive("DATETIME");

	private static final DataType[] ALL = { STRING, INT, LONG, DECIMAL, BOOLEAN, DATE, DATETIME };

	/** The type of a stored type name, case-insensitive; null when unknown. */
	public static DataType get(String name) {
		for (DataType t : ALL) {
			if (t.toString().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	private static final class Primitive extends DataType {
		private final String name;

		private Primitive(String name) {
			this.name = name;
		}

		@Override
		public Object narrow(Object v) {
			if (v == null || (this != STRING && D.s(v) == null)) {
				return null;
			}
			if (this == STRING) {
				return v.toString();
			} else if (this == INT) {
				return D.i(v);
			} else if (this == LONG) {
				return D.l(v);
			} else if (this == DECIMAL) {
				return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
			} else if (this == BOOLEAN) {
				return D.x(v);
			} else if (this == DATE) {
				return new java.sql.Date(D.t(v).getTime());
			}
			return D.t(v);
		}

		@Override
		public Object forSave(Object value) {
			// Booleans bind as the '1' / '0' text that CHAR flag columns hold.
			return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
