// Stand-in for the base library's database type table (type => form of its db link).
package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.isc.iscb.util.except.IscBizException;

public class DatabaseType {
    private static final Set<String> JDBC = new HashSet<String>(
            Arrays.asList("H2", "MYSQL", "ORACLE", "SQLSERVER", "POSTGRESQL", "DB2", "DM", "GAUSSDB"));

    public static String getForm(String databaseType) {
        if (databaseType != null && JDBC.contains(databaseType.toUpperCase())) {
            return "isc_database_link";
        }
        throw new IscBizException("Unsupported database type: " + databaseType);
    }
}
