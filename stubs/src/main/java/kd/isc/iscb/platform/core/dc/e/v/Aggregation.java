// Stand-in for the base library's aggregations over entry values in a field mapping.
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum Aggregation {
    SUM(RunAt.AFTER_VALUE_CONVERT) {
        @Override
        public Object calc(Object value, Map<String, Object> src) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object v : items(value)) {
                sum = sum.add(decimal(v));
            }
            return sum;
        }
    },
    COUNT(RunAt.WITHOUT_VALUE_CONVER) {
        @Override
        public Object calc(Object value, Map<String, Object> src) {
            return items(value).size();
        }
    },
    MAX(RunAt.BEFORE_VALUE_CONVERT) {
        @Override
        public Object calc(Object value, Map<String, Object> src) {
            return pick(value, 1);
        }
    },
    MIN(RunAt.BEFORE_VALUE_CONVERT) {
        @Override
        public Object calc(Object value, Map<String, Object> src) {
            return pick(value, -1);
        }
    };

    public enum RunAt {
        BEFORE_VALUE_CONVERT, AFTER_VALUE_CONVERT, WITHOUT_VALUE_CONVER
    }

    private final RunAt runAt;

    Aggregation(RunAt runAt) {
        this.runAt = runAt;
    }

    public RunAt runAt() {
        return runAt;
    }

    // value: the entry values (Object[] or a collection); src: the record they come from.
    public abstract Object calc(Object value, Map<String, Object> src);

    // The non-null values.
    private static List<Object> items(Object value) {
        Collection<?> c = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        List<Object> list = new ArrayList<Object>(c);
        list.removeAll(Collections.singleton(null));
        return list;
    }

    private static BigDecimal decimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    // Numbers compare by value whatever their class; other values as Comparable.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object pick(Object value, int sign) {
        Object best = null;
        for (Object v : items(value)) {
            if (best == null || sign * (v instanceof Number && best instanceof Number
                    ? decimal(v).compareTo(decimal(best)) : ((Comparable) v).compareTo(best)) > 0) {
                best = v;
            }
        }
        return best;
    }
}
