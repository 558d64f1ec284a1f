// Stand-in for the base library's JDBC connector connection.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;

public class JdbcConnectionWrapper extends ConnectionWrapper {
    private static final ConnectionFactory FACTORY = JdbcConnectionWrapper::query;
    private static final Set<String> COMPARES = new HashSet<String>(Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<="));

    private final Connection cn;

    public JdbcConnectionWrapper(Connection cn) {
        this.cn = cn;
    }

    public Connection getConnection() {
        return cn;
    }

    public boolean supportsExecuteCount() {
        return true;
    }

    @Override
    public char getQuot() {
        return '"';
    }

    @Override
    public ConnectionFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void close() {
        DbUtil.close(cn);
    }

    // The entity is a host entity (its table, its fields' columns) or else a table; nested (entry) requirements have no
    // columns there and are skipped.
    private static ObjectReader<Map<String, Object>> query(ConnectionWrapper conn, String entity, Map<String, Object> required,
            List<Map<String, Object>> filters, List<Map<String, String>> orderBy) {
        char q = conn.getQuot();
        DynamicObjectType type = hostEntity(entity);
        StringBuilder sql = new StringBuilder("SELECT ");
        String sep = "";
        for (Map.Entry<String, Object> e : required.entrySet()) {
            if (!(e.getValue() instanceof Map)) {
                sql.append(sep).append(column(type, e.getKey(), q));
                if (type != null) {
                    sql.append(" AS ").append(q).append(e.getKey()).append(q);
                }
                sep = ", ";
            }
        }
        sql.append(" FROM ").append(type == null ? entity : type.getTableName());
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < filters.size(); i++) {
            Map<String, Object> f = filters.get(i);
            sql.append(i == 0 ? " WHERE " : "OR".equals(filters.get(i - 1).get("filter_link")) ? " OR " : " AND ");
            sql.append(bracket(f.get("filter_left_bracket"), '('));
            Object v = f.get("filter_value");
            if (Filter.isIgnoredFilterItem(v)) {
                sql.append("1=1");
            } else {
                appendCompare(sql, column(type, D.s(f.get("filter_column")), q), D.s(f.get("filter_compare")).trim(), v, values, types);
            }
            sql.append(bracket(f.get("filter_right_bracket"), ')'));
        }
        sep = " ORDER BY ";
        for (Map<String, String> o : orderBy) {
            sql.append(sep).append(column(type, o.get("sort_field"), q));
            if ("DESC".equalsIgnoreCase(o.get("sort_mode"))) {
                sql.append(" DESC");
            }
            sep = ", ";
        }
        return new ListAsReader<Map<String, Object>>(DbUtil.executeList(((JdbcConnectionWrapper) conn).cn, sql.toString(), values, types));
    }

    private static DynamicObjectType hostEntity(String entity) {
        for (DynamicObjectType t : EntityMetadataCache.getDataEntityTypes()) {
            if (t.getName().equals(entity)) {
                return t;
            }
        }
        return null;
    }

    // A field of the host entity is its column; any other name is a quoted column of the table.
    private static String column(DynamicObjectType type, String field, char q) {
        DynamicProperty p = type == null ? null : type.getProperty(field);
        return p == null ? q + field + q : p.getColumn();
    }

    private static void appendCompare(StringBuilder sql, String col, String cp, Object v, List<Object> values, List<Integer> types) {
        String c = cp.toUpperCase();
        boolean not = c.startsWith("NOT");
        String kind = (not ? c.substring(3) : c).replace("_", "").trim();
        sql.append(col);
        if ("STARTSWITH".equals(kind) || "CONTAINS".equals(kind) || "ENDSWITH".equals(kind)) {
            sql.append(not ? " NOT LIKE ?" : " LIKE ?");
            bind(values, types, ("STARTSWITH".equals(kind) ? "" : "%") + v + ("ENDSWITH".equals(kind) ? "" : "%"));
        } else if ("IS_NULL".equals(c) || v == null && "=".equals(c)) {
            sql.append(" IS NULL");
        } else if ("IS_NOT_NULL".equals(c) || v == null && "<>".equals(c)) {
            sql.append(" IS NOT NULL");
        } else if ("IN".equals(kind)) {
            sql.append(not ? " NOT IN (" : " IN (");
            String sep = "";
            for (Object o : (Collection<?>) v) {
                sql.append(sep).append('?');
                bind(values, types, o);
                sep = ", ";
            }
            sql.append(')');
        } else if (COMPARES.contains(c) && v != null) {
            sql.append(' ').append(c).append(" ?");
            bind(values, types, v);
        } else {
            throw new IllegalArgumentException("filter_compare: " + cp + ", value: " + v);
        }
    }

    private static void bind(List<Object> values, List<Integer> types, Object v) {
        values.add(v);
        types.add(v instanceof Integer ? Types.INTEGER : v instanceof Long ? Types.BIGINT : v instanceof Number ? Types.DECIMAL
                : v instanceof Boolean ? Types.BOOLEAN : v instanceof java.sql.Date ? Types.DATE
                : v instanceof java.util.Date ? Types.TIMESTAMP : Types.VARCHAR);
    }

    // Brackets go into the SQL text, so only bracket characters and blanks pass.
    private static String bracket(Object s, char b) {
        String t = s == null ? "" : s.toString();
        if (!t.replace(b, ' ').trim().isEmpty()) {
            throw new IllegalArgumentException("bracket: " + t);
        }
        return t;
    }
}
