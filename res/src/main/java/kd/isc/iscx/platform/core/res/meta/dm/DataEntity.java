/*
 * Data model for an entity resource. The constructor is private, so instances are created only
 * through the nested parser. That parser acts as the resource type: it builds a DataEntity from
 * id, number, name and details, and reports the type as extensible.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class DataEntity extends AbstractDataModel {

	public static class DataEntityParser extends ResourceType {
		public DataEntityParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataEntity(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	private DataEntity(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
	}
}
