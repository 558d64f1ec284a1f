package kd.isc.iscx.platform.core.res.meta.fm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * A data model field as the field mapping editor sees it. An entry (a list field) reports its
 * element type, and a STRUCT field, entry or not, has its fields as children.
 */
public final class PropModel {
	private final Field field;
	private final boolean entry;
	private final String dataType;
	private final List<PropModel> children;

	public PropModel(Field field) {
		this.field = field;
		DataType type = field.getType();
		this.entry = type instanceof CollectionDataType;
		if (entry) {
			type = ((CollectionDataType) type).getElementType();
		}
		this.dataType = type.toString();
		if (type instanceof StructSchema) {
			List<PropModel> list = new ArrayList<PropModel>();
			for (Field f : ((StructSchema) type).getFields()) {
				list.add(new PropModel(f));
			}
			this.children = list;
		} else {
			this.children = Collections.emptyList();
		}
	}

	public String getName() {
		return field.getName();
	}

	public String getFullname() {
		return field.getFullName();
	}

	public String getLabel() {
		return field.getLabel();
	}

	public boolean isPrimaryKey() {
		return field.isPrimaryKey();
	}

	public boolean isEntry() {
		return entry;
	}

	/**
	 * The type name: "STRUCT", "REF" or a primitive type such as "STRING".
	 */
	public String getDataType() {
		return dataType;
	}

	public List<PropModel> getChildren() {
		return children;
	}
}
