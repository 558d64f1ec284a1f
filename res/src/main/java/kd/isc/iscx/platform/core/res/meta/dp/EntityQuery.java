/*
 * Turns a DataQuery into plain filter and sort maps, hands them with the required fields to the
 * connection factory's query, and wraps the resulting reader with its own total count and the
 * output schema. Each filter's column is checked against the schema and its value is cast through
 * QueryUtil.cast with params. A ValueRange value is expanded into a bracketed pair of >= and <=
 * conditions, and no SQL is built here.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class EntityQuery {
    /**
     * The label entity + "-ENTITY-QUERY" takes the place that DatabaseQuery fills with its SQL
     * text.
     */
    public static ObjectReader<? extends Map<String, Object>> invoke(ConnectionWrapper src, DataQuery query, String entity, Map<String, Object> params) {
        List<Map<String, Object>> filters = prepareFilters(query, params, entity);
        Map<String, Object> required = query.getRequired();
        List<Map<String, String>> orderBy = prepareOrderBy(query.getOrderBy());
        ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, required, filters, orderBy);
        return new ObjectReaderWrapper(reader.getTotalCount(), reader, query.getOutput().getDataType(), entity + "-ENTITY-QUERY");
    }

    private static List<Map<String, Object>> prepareFilters(DataQuery query, Map<String, Object> params, String entity) {
        StructSchema schema = query.getOutput().getDataType();
        List<Map<String, Object>> filter = new ArrayList<>();
        for (Map<String, Object> map : query.getFilters()) {
            Object filterColumn = map.get("filter_column");
            // A filter without filter_column is skipped entirely, including its brackets and link.
            if (filterColumn == null) {
                continue;
            }
            Object compare = map.get("filter_compare");
            // Throws IscBizException when the column is not in the output schema.
            Field f = QueryUtil.getField(schema, D.s(map.get("filter_column")), entity);
            Object value = QueryUtil.cast(f, map.get("filter_value_fixed"), params);
            if (value instanceof ValueRange) {
                handleValueRange(filter, map, filterColumn, (ValueRange) value);
            } else {
                // The cast value is stored under filter_value instead of filter_value_fixed;
                // brackets, column, compare and link are copied over.
                Map<String, Object> item = new HashMap<>();
                item.put("filter_left_bracket", map.get("filter_left_bracket"));
                item.put("filter_column", filterColumn);
                item.put("filter_compare", compare);
                item.put("filter_value", value);
                item.put("filter_right_bracket", map.get("filter_right_bracket"));
                item.put("filter_link", map.get("filter_link"));
                filter.add(item);
            }
        }
        return filter;
    }

    /**
     * Expands one range filter into two items. The first opens an extra "(" before the original
     * left bracket, compares >= LBound and links with AND. The second compares <= UBound, closes
     * ")" after the original right bracket and carries the original link. Example: left "(", right
     * ")", range 1..9 gives "((" col >= 1 AND, then col <= 9 "))".
     */
    private static void handleValueRange(List<Map<String, Object>> filter, Map<String, Object> map, Object filterColumn, ValueRange range) {
        Map<String, Object> item = new HashMap<>(5);
        String leftBracket = D.s(map.get("filter_left_bracket"));
        String rightBracket = D.s(map.get("filter_right_bracket"));
        item.put("filter_left_bracket", leftBracket == null ? "(" : "(" + leftBracket);
        item.put("filter_column", filterColumn);
        item.put("filter_compare", ">=");
        item.put("filter_value", range.getLBound());
        item.put("filter_link", "AND");
        filter.add(item);

        item = new HashMap<>(5);
        item.put("filter_column", filterColumn);
        item.put("filter_compare", "<=");
        item.put("filter_value", range.getUBound());
        item.put("filter_right_bracket", rightBracket == null ? ")" : rightBracket + ")");
        item.put("filter_link", map.get("filter_link"));
        filter.add(item);
    }

    private static final String SORT_FIELD = "sort_field";

    /**
     * Each pair becomes {sort_field: A, sort_mode: B}, with the mode passed on unchanged.
     */
    private static List<Map<String, String>> prepareOrderBy(List<Pair<String, String>> orderBy) {
        List<Map<String, String>> orderByList = new ArrayList<>(orderBy.size());
        for (Pair<String, String> pair : orderBy) {
            Map<String, String> sortItem = new HashMap<>();
            sortItem.put(SORT_FIELD, pair.getA());
            sortItem.put("sort_mode", pair.getB());
            orderByList.add(sortItem);
        }
        return orderByList;
    }
}
