// Stand-in for the host platform's ORM query filter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/** property cp value, then AND/OR filters applied left to right: ((this AND a) OR b). */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    final List<Object[]> nests = new ArrayList<Object[]>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{" AND ", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{" OR ", filter});
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
