// Stand-in for the host platform's configured filter condition.
package kd.bos.entity.filter;

import java.util.Map;

public class FilterCondition {
    private final Map<String, Object> filter;

    public FilterCondition(Map<String, Object> filter) {
        this.filter = filter;
    }

    Map<String, Object> getFilter() {
        return filter;
    }
}
