/*
 * Data model backed by a database table. Instances are created only through the nested parser,
 * which reports the type as extensible.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class DataTable extends AbstractDataModel {
	private DataTable(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
	}

	/**
	 * The table name is the resource number itself, so renumbering the resource changes which
	 * table is queried.
	 */
	public String getTableName() {
		return getNumber();
	}

	public static class DataTableParser extends ResourceType {
		public DataTableParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataTable(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}
}
