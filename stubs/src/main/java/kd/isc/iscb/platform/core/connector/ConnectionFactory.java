// Stand-in for the base library's connector factory (entity queries by filter and sort maps).
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

public interface ConnectionFactory {
    /**
     * required: field name => 1, or a nested map for entry fields. filters: filter_left_bracket, filter_column,
     * filter_compare, filter_value, filter_right_bracket, filter_link. orderBy: sort_field, sort_mode.
     */
    ObjectReader<Map<String, Object>> query(ConnectionWrapper conn, String entity, Map<String, Object> required,
            List<Map<String, Object>> filters, List<Map<String, String>> orderBy);
}
