// Stand-in for the base library's query filter helper.
package kd.isc.iscb.platform.core.dc.e;

public class Filter {
    // A filter item whose value is "$ignore" is left out of the query.
    public static boolean isIgnoredFilterItem(Object value) {
        return "$ignore".equals(value);
    }
}
