package kd.isc.iscx.platform.core.res.meta.dt;

import kd.isc.iscb.util.dt.DataType;

/**
 * A field of a data model. The full name is the dotted path from the model's root, e.g.
 * "entries.qty".
 */
public final class Field {
	private final String name;
	private final String label;
	private final DataType type;
	private final boolean primaryKey;
	private final String fullName;

	Field(String name, String label, DataType type, boolean primaryKey, String fullName) {
		this.name = name;
		this.label = label == null ? name : label;
		this.type = type;
		this.primaryKey = primaryKey;
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public DataType getType() {
		return type;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public String getFullName() {
		return fullName;
	}

	public Object narrow(Object value) {
		return type.narrow(value);
	}
}
