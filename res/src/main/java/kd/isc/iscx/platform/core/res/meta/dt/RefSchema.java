package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A reference to another data model. The model is looked up when first needed, so models may
 * refer to each other.
 */
public class RefSchema extends DataType {
	private final long modelId;

	RefSchema(long modelId) {
		this.modelId = modelId;
	}

	public StructSchema getEntity() {
		return ((AbstractDataModel) ResourceUtil.getResource(modelId)).getDataType();
	}

	/**
	 * A map is narrowed to the referenced model; any other value (e.g. a key) is kept.
	 */
	@Override
	public Object narrow(Object value) {
		return value instanceof Map ? getEntity().narrow(value) : value;
	}

	@Override
	public String toString() {
		return "REF";
	}
}
