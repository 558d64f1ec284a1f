// Stand-in for the base library's record marks (a script marks a record ignored with `x.$ignored = true`).
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class MarkedReader {
    public static final String IGNORED = "$ignored";

    public static boolean isIgnored(Map<String, Object> map) {
        return D.x(map.get(IGNORED));
    }
}
