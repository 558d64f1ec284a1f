// Stand-in for the base library's query field helper.
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;
import java.util.TreeMap;

public class SQLUtil {
    // ["entry", "qty"] => requires.entry.qty = 1, the intermediate levels as nested maps.
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> m = requires;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = m.get(path[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                m.put(path[i], child);
            }
            m = (Map<String, Object>) child;
        }
        m.put(path[path.length - 1], 1);
    }
}
