package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A value conversion rule of field mappings: turns a source value into the target system's value.
 */
public abstract class AbstractValueConverter extends Resource {
	protected AbstractValueConverter(long id, String number, String name, ResourceType type, Map<String, Object> details) {
		super(id, number, name, type, details);
	}

	public abstract Object cast(ConnectionWrapper src, ConnectionWrapper tar, Object value);
}
