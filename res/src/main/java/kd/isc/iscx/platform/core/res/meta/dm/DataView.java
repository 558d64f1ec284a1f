/*
 * Data model backed by a SQL view. Construction reads the view query from the details and wraps it
 * as a parenthesised subquery aliased ISC_SOURCE_VIEW. getViewName returns that text so callers
 * can use it where a table name would go.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class DataView extends AbstractDataModel {

	private String viewName;

	public static class DataViewParser extends ResourceType {
		public DataViewParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataView(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	public String getViewName() {
		return this.viewName;
	}

	private DataView(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.viewName = "(" + getViewSql(number, name, details) + ") ISC_SOURCE_VIEW ";
	}

	private static String getViewSql(String number, String name, Map<String, Object> details) {
		// "sql_tag" is used when it is non-null; otherwise "sql" is used. When neither is set,
		// construction fails with a localized error naming the model's name and number.
		String sql = D.s(details.get("sql_tag"));
		if (sql == null) {
			sql = D.s(details.get("sql"));
		}
		if (sql == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("视图模型（%1$s [%2$s]）没有设置视图SQL。", "DataView_2", "isc-iscx-platform-core"), name, number));
		}
		// One trailing semicolon is removed because the text is embedded in parentheses: "select a
		// from t;" becomes "(select a from t) ISC_SOURCE_VIEW ".
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		return sql;
	}
}
