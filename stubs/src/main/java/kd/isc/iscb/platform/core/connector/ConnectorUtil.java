// Stand-in for the base library's connector helper.
package kd.isc.iscb.platform.core.connector;

import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectorUtil {
    // Saves and drops every cached parsed object, which may depend on the saved one.
    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] { obj });
        CacheableObjectManager.clear();
    }

    // Every database type of a link is JDBC here.
    public static ConnectionWrapper getConnection(long dbLinkId) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(dbLinkId, "isc_database_link");
        try {
            return new JdbcConnectionWrapper(DriverManager.getConnection(link.getString("url"), link.getString("user"), link.getString("password")));
        } catch (SQLException e) {
            throw new IscBizException("Cannot connect to database link " + link.getString("number") + ": " + e.getMessage(), e);
        }
    }
}
