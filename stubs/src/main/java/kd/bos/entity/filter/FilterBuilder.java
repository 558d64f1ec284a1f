// Stand-in for the host platform's builder turning a filter condition into a query filter.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(DynamicObjectType type, FilterCondition condition) {
        this.condition = condition;
    }

    /** The configured {property, cp, value}; without one, a filter that every record passes. */
    public void buildFilter() {
        Map<String, Object> f = condition.getFilter();
        filter = f == null ? new QFilter("id", "is not null", null)
                : new QFilter((String) f.get("property"), (String) f.get("cp"), f.get("value"));
    }

    public QFilter getQFilter() {
        return filter;
    }
}
