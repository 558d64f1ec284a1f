// Stand-in for the base library's aggregation lookup by function name.
package kd.isc.iscb.platform.core.dc.e.v;

import kd.isc.iscb.util.except.IscBizException;

public class AggregationFactory {
    // null for no function; SUM, COUNT, MAX, MIN in any case.
    public static Aggregation get(String srcColumn, String aggrFn) {
        if (aggrFn == null || aggrFn.trim().isEmpty()) {
            return null;
        }
        try {
            return Aggregation.valueOf(aggrFn.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IscBizException("Unknown aggregation " + aggrFn + " on " + srcColumn);
        }
    }
}
