/*
 * Builds one parameterized SELECT from a DataQuery's required fields, filters and sort order, runs
 * it over a JDBC connection and wraps the streamed rows with a row count and the output schema.
 * invoke drives the sequence: prepareQuerySQL appends SQL text and, for every '?' it writes, adds
 * one entry each to the parallel values and types lists, so the n-th placeholder matches the n-th
 * entry of both. Column names are resolved through QueryUtil.getField against the output schema
 * and wrapped in the connection's quote character, while filter values are bound as parameters.
 * The same SQL and bindings serve both the count and the row query.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class DatabaseQuery {
    private static final String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";
    private static final String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";
    private static final String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";
    private static final String COMPARE_ENDS_WITH = "ENDS_WITH";
    private static final String COMPARE_CONTAINS = "CONTAINS";
    private static final String COMPARE_STARTS_WITH = "STARTS_WITH";
    private static final String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";
    private static final String COMPARE_IS_NULL = "IS_NULL";
    private static final String COMPARE_IN = "in";
    private static final String COMPARE_NOT_IN = "not in";
    /**
     * In the default branch of appendCompare only these operators, after trimming, are written
     * into the SQL; any other operator string is rejected with IllegalArgumentException before
     * anything is appended.
     */
    private static final Set<String> COMPARE_OPERATORS = new HashSet<>(Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<="));

    /**
     * src is cast to JdbcConnectionWrapper after the SQL is built, so any other ConnectionWrapper
     * fails with ClassCastException. The statement runs twice, once for the count when the
     * connection supports it and once streamed with bufferSize.
     */
    public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query,
                                                                     String tableName, Map<String, Object> params, final int bufferSize) {
        // Filled in step by prepareQuerySQL and index-aligned with the placeholders in the
        // returned SQL.
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String sql = prepareQuerySQL(src, query, tableName, params, types, values);
        JdbcConnectionWrapper jdbcConn = (JdbcConnectionWrapper) src;
        int total = executeTotalCount(jdbcConn, sql, values, types);
        ObjectReader<DataRow> reader = DbUtil.executeQuery(jdbcConn, sql, values, types, bufferSize);
        return new ObjectReaderWrapper(total, reader, query.getOutput().getDataType(), sql);
    }

    /**
     * Returns -1 when the connection cannot count, which the wrapper receives as the total;
     * otherwise the long count is narrowed to int by the cast.
     */
    private static int executeTotalCount(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
        if (cn.supportsExecuteCount()) {
            return (int) DbUtil.executeCount(cn, sql, values, types);
        }
        return -1;
    }

    /**
     * Produces SELECT cols FROM table [WHERE ...] [ORDER BY ...]. Example with quote '"', required
     * {a, b}, table T, one filter a = 5 and order b DESC: SELECT "a", "b" FROM T WHERE "a" = ?
     * ORDER BY "b" DESC, with values [5].
     */
    private static String prepareQuerySQL(ConnectionWrapper src, DataQuery query,
                                          String tableName, Map<String, Object> params, List<Integer> types, List<Object> values) {
        StringBuilder sql = new StringBuilder(1024);
        sql.append("SELECT ");
        appendSelect(sql, query, tableName, src);
        sql.append(" FROM ");
        appendTableName(sql, tableName, src);
        // Items that are ignored still emit 1=1, so WHERE is left out only when the filter list is
        // empty.
        if (!query.getFilters().isEmpty()) {
            sql.append(" WHERE ");
            appendWhere(sql, query, tableName, src, values, types, params);
        }
        if (!query.getOrderBy().isEmpty()) {
            sql.append(" ORDER BY ");
            appendOrderBy(sql, query, tableName, src);
        }
        return sql.toString();
    }

    /**
     * Each key is resolved to a schema field and its name is emitted; only a value equal to DESC,
     * in any case, adds DESC, and anything else, null included, leaves the database's default
     * ascending order.
     */
    private static void appendOrderBy(StringBuilder sql, DataQuery query, String tableName, ConnectionWrapper src) {
        StructSchema schema = query.getOutput().getDataType();
        char quot = src.getQuot();
        boolean first = true;
        for (Pair<String, String> pair : query.getOrderBy()) {
            first = appendFieldSeperator(sql, first);
            Field f = QueryUtil.getField(schema, pair.getKey(), tableName);
            sql.append(quot).append(f.getName()).append(quot);
            if ("DESC".equalsIgnoreCase(pair.getValue())) {
                sql.append(" DESC");
            }
        }
    }

    /**
     * Filters are joined left to right; each filter's filter_link decides the connector to the
     * next one, and the last filter's link is ignored. Any link other than exactly OR, null
     * included, gives AND. Example: [{left "(", a = 1, link OR}, {b = 2, right ")"}] yields ("a" =
     * ?  OR "b" = ? ).
     */
    private static void appendWhere(StringBuilder sql, DataQuery query, String tableName, ConnectionWrapper src, List<Object> values, List<Integer> types, Map<String, Object> params) {
        StructSchema schema = query.getOutput().getDataType();
        char quot = src.getQuot();
        List<Map<String, Object>> filters = query.getFilters();
        int count = filters.size();
        int lastIndex = count - 1;
        for (int i = 0; i < count; i++) {
            Map<String, Object> filter = filters.get(i);
            sql.append(bracket(filter.get("filter_left_bracket"), '('));
            Object value = filter.get("filter_value_fixed");
            // Flagged items become the always-true 1=1, so their brackets and links still keep the
            // expression balanced.
            if (Filter.isIgnoredFilterItem(value)) {
                sql.append(" 1=1 ");
            } else {
                Field f = QueryUtil.getField(schema, D.s(filter.get("filter_column")), tableName);
                // Evaluates a script value against params and converts it to the field's type; a
                // List stays a List, which the in and not in branches require.
                value = QueryUtil.cast(f, value, params);
                appendCompare(sql, f, quot, value, D.s(filter.get("filter_compare")), values, types);
            }
            sql.append(bracket(filter.get("filter_right_bracket"), ')'));
            if (i < lastIndex) {
                sql.append("OR".equals(filter.get("filter_link")) ? " OR " : " AND ");
            }
        }
    }

    /**
     * Writes the quoted column, then the operator, and adds exactly one value and type per
     * placeholder. The LIKE variants build the pattern from the value's string form and always
     * bind VARCHAR whatever the field type, e.g. CONTAINS with ab binds %ab%.
     */
    private static void appendCompare(StringBuilder sql, Field f, char quot, Object value, String filter_compare, List<Object> values, List<Integer> types) {
        sql.append(quot).append(f.getName()).append(quot).append(' ');
        switch (filter_compare) {
            case COMPARE_STARTS_WITH:
                sql.append("like ?");
                values.add(value + "%");
                types.add(Types.VARCHAR);
                return;
            case COMPARE_CONTAINS:
                sql.append("like ?");
                values.add("%" + value + "%");
                types.add(Types.VARCHAR);
                return;
            case COMPARE_ENDS_WITH:
                sql.append("like ?");
                values.add("%" + value);
                types.add(Types.VARCHAR);
                return;
            case COMPARE_NOT_STARTS_WITH:
                sql.append("not like ?");
                values.add(value + "%");
                types.add(Types.VARCHAR);
                return;
            case COMPARE_NOT_CONTAINS:
                sql.append("not like ?");
                values.add("%" + value + "%");
                types.add(Types.VARCHAR);
                return;
            case COMPARE_NOT_ENDS_WITH:
                sql.append("not like ?");
                values.add("%" + value);
                types.add(Types.VARCHAR);
                return;
            // These two bind nothing, so the filter value is not used.
            case COMPARE_IS_NULL:
                sql.append("is null");
                return;
            case COMPARE_IS_NOT_NULL:
                sql.append("is not null");
                return;
            // The lowercase keys in and not in are written as given as the SQL keyword. The value
            // must be a non-empty List, and each element gets its own placeholder typed by
            // getSqlType, e.g. [1, 2] gives "a" in(?, ?). An empty list or a value that is not a
            // List throws IscBizException naming the field.
            case COMPARE_IN:
            case COMPARE_NOT_IN:
                if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    if (!list.isEmpty()) {
                        sql.append(filter_compare).append('(');
                        boolean first = true;
                        for (Object v : list) {
                            first = appendFieldSeperator(sql, first);
                            sql.append('?');
                            values.add(v);
                            types.add(getSqlType(v));
                        }
                        sql.append(')');
                        return;
                    }
                    throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值列表为空。", "DatabaseQuery_4", "isc-iscx-platform-core", new Object[0]), f.getName()));
                }
                throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）的比较值格式不是列表。", "DatabaseQuery_5", "isc-iscx-platform-core", new Object[0]), f.getName()));
            default:
                // A null value binds nothing: = becomes IS NULL and <> becomes IS NOT NULL, while
                // every other operator, including !=, throws IscBizException.
                if (value == null) {
                    if ("=".equals(filter_compare)) {
                        sql.append(" IS NULL");
                        break;
                    } else if ("<>".equals(filter_compare)) {
                        sql.append(" IS NOT NULL");
                        break;
                    }

                    throw new IscBizException(
                            String.format(ResManager.loadKDString("字段（%1$s）的比较值为NULL，不支持比较运算“%2$s”。", "DatabaseQuery_6", "isc-iscx-platform-core", new Object[0]), f.getName(),
                                    filter_compare));
                }
                // The check uses the trimmed operator.
                if (!COMPARE_OPERATORS.contains(filter_compare.trim())) {
                    throw new IllegalArgumentException("filter_compare: " + filter_compare);
                }
                sql.append(filter_compare).append(" ? ");
                values.add(value);
                // getSqlType throws IllegalArgumentException for a value type outside its table.
                types.add(getSqlType(value));
        }
    }

    /**
     * Maps null to an empty string and otherwise returns toString unchanged.
     */
    private static String trim(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * Accepts only text made of the given bracket character and whitespace, so "(( " is returned
     * as given while "(a" throws IllegalArgumentException; null gives "". Only bracket characters
     * from filter maps therefore reach the SQL.
     */
    private static String bracket(Object value, char bracket) {
        String s = trim(value);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != bracket && !Character.isWhitespace(c)) {
                throw new IllegalArgumentException("bracket: " + s);
            }
        }
        return s;
    }

    /**
     * Selected columns follow the iteration order of the getRequired key set, and every key must
     * exist in the schema, or getField throws.
     */
    private static void appendSelect(StringBuilder sql, DataQuery query, String tableName, ConnectionWrapper src) {
        StructSchema schema = query.getOutput().getDataType();
        char quot = src.getQuot();
        boolean first = true;
        for (String key : query.getRequired().keySet()) {
            first = appendFieldSeperator(sql, first);
            Field f = QueryUtil.getField(schema, key, tableName);
            sql.append(quot).append(f.getName()).append(quot);
        }
    }

    /**
     * The caller stores the result back into its flag: the first call appends nothing and returns
     * false, and each later call appends ", ".
     */
    private static boolean appendFieldSeperator(StringBuilder sql, boolean first) {
        if (first) {
            first = false;
        } else {
            sql.append(", ");
        }
        return first;
    }

    /**
     * Only names that isSpecial flags are quoted; all others are appended exactly as passed.
     */
    private static void appendTableName(StringBuilder sql, String tableName, ConnectionWrapper src) {
        if (isSpecial(tableName)) {
            char quot = src.getQuot();
            sql.append(quot).append(tableName).append(quot);
        } else {
            sql.append(tableName);
        }
    }

    /**
     * True when the name starts with a digit or contains ':'. An empty name throws
     * StringIndexOutOfBoundsException at charAt(0).
     */
    private static boolean isSpecial(String name) {
        char first = name.charAt(0);
        if (first >= '0' && first <= '9') {
            return true;
        }
        return name.contains(":");
    }

    /**
     * The order of checks matters: java.sql.Date and java.sql.Time both extend java.util.Date, so
     * they must be tested first or they would map to TIMESTAMP. Null or any unlisted type, e.g.
     * Boolean or Short, throws IllegalArgumentException.
     */
    public static int getSqlType(Object value) {
        if (value instanceof Integer) {
            return Types.INTEGER;
        }
        if (value instanceof String) {
            return Types.VARCHAR;
        }
        if (value instanceof Long) {
            return Types.BIGINT;
        }
        if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        }
        if (value instanceof java.sql.Date) {
            return Types.DATE;
        }
        if (value instanceof java.sql.Time) {
            return Types.TIME;
        }
        if (value instanceof java.util.Date) {
            return Types.TIMESTAMP;
        }
        if (value instanceof byte[]) {
            return Types.VARBINARY;
        }
        if (value instanceof Double) {
            return Types.DOUBLE;
        }
        if (value instanceof Float) {
            return Types.FLOAT;
        }
        throw new IllegalArgumentException(value == null ? "null" : (value + ":" + value.getClass().getName()));
    }
}
