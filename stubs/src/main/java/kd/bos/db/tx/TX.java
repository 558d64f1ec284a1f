// Stand-in for the host platform's connection provider of the system database.
package kd.bos.db.tx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * Connections to the system database (system property kd.db.url, default an in-memory H2 database kept for the JVM's
 * life). On first use its tables are created from the entity metadata and every META-INF/kd/seed.sql is run.
 */
public class TX {
    private static volatile boolean ready;

    /**
     * Here routeKey, required and tables are ignored and every call opens a new connection to the
     * one database, while the host platform uses the route key to choose the database.
     */
    public static Connection getConnection(String routeKey, boolean required, String... tables) {
        return __getConnection(routeKey, required);
    }

    public static Connection __getConnection(String routeKey, boolean required) {
        try {
            if (!ready) {
                init();
            }
            return open();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:iscb;DB_CLOSE_DELAY=-1"));
    }

    /**
     * Unlike the host platform, whose tables already exist, this stub builds the schema itself. It
     * runs under a lock and checks ready again so only one thread creates the tables and runs the
     * seed scripts, and ready is set only after both succeed.
     */
    private static synchronized void init() throws SQLException, IOException {
        if (ready) {
            return;
        }
        Map<String, Map<String, String>> tables = new LinkedHashMap<String, Map<String, String>>();
        for (DynamicObjectType t : EntityMetadataCache.getDataEntityTypes()) {
            addColumns(tables, t, null);
        }
        try (Connection cn = open(); Statement st = cn.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                    sql.append(c.getKey()).append(' ').append(c.getValue()).append(", ");
                }
                st.execute(sql.append("PRIMARY KEY (").append(t.getValue().keySet().iterator().next()).append("))").toString());
            }
            Enumeration<URL> seeds = TX.class.getClassLoader().getResources("META-INF/kd/seed.sql");
            while (seeds.hasMoreElements()) {
                try (InputStream in = seeds.nextElement().openStream()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                        if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
        ready = true;
    }

    /** The union of the columns of every stored type (and its entries) by upper-case table, pk column first. */
    private static void addColumns(Map<String, Map<String, String>> tables, DynamicObjectType t, String parentType) {
        if (t.getTableName() == null) {
            return;
        }
        Map<String, String> cols = tables.get(t.getTableName().toUpperCase());
        if (cols == null) {
            tables.put(t.getTableName().toUpperCase(), cols = new LinkedHashMap<String, String>());
        }
        for (IDataEntityProperty i : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) i;
            if (p.getItemType() != null) {
                addColumns(tables, p.getItemType(), sqlType(t.getPrimaryKey()));
            } else if (p.getColumn() != null && !cols.containsKey(p.getColumn().toUpperCase())) {
                cols.put(p.getColumn().toUpperCase(), sqlType(p));
            }
        }
        if (parentType != null) {
            cols.put(t.getParentColumn().toUpperCase(), parentType);
            cols.put("FSEQ", "INT");
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getType()) {
            case "string":
                return "VARCHAR";
            case "text":
                return "CLOB";
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "CHAR(1)";
            case "datetime":
                return "TIMESTAMP";
            case "ref":
                return sqlType(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()).getPrimaryKey());
            default:
                throw new IllegalArgumentException("no column type for " + p.getName() + " (" + p.getType() + ")");
        }
    }
}
