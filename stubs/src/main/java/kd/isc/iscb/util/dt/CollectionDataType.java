// Replacement for the base library's list data type.
package kd.isc.iscb.util.dt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionDataType extends DataType {
	private final DataType elementType;

	public CollectionDataType(DataType elementType) {
		this.elementType = elementType;
	}

	public DataType getElementType() {
		return elementType;
	}

	@Override
	public List<Object> narrow(Object value) {
		if (value == null) {
			return null;
		}
		Collection<?> c = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
		List<Object> list = new ArrayList<Object>(c.size());
		for (Object v : c) {
			list.add(elementType.narrow(v));
		}
		return list;
	}

	@Override
	public Object forSave(Object value) {
		if (!(value instanceof Collection)) {
			return value;
		}
		List<Object> list = new ArrayList<Object>();
		for (Object v : (Collection<?>) value) {
			list.add(elementType.forSave(v));
		}
		return list;
	}

	@Override
	public String toString() {
		return "LIST<" + elementType + ">";
	}
}
