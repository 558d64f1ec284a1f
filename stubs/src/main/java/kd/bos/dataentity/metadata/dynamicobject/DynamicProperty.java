// Stand-in for the host platform's ORM property: name, kind, column, and the row type of an entry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String column;
    private final DynamicObjectType itemType;

    /** type: string, text, long, int, decimal, boolean, datetime, object, ref or entry (itemType = the row type). */
    public DynamicProperty(String name, String type, String column, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getColumn() {
        return column;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Object getDefaultValue() {
        return "long".equals(type) || "int".equals(type) || "decimal".equals(type) || "boolean".equals(type)
                ? convert(type, 0) : null;
    }

    /** The value as this property keeps it (a reference keeps its object or its id). */
    public Object convert(Object value) {
        return convert(type, value);
    }

    /** The value as JDBC binds it: booleans are '1'/'0', references their id. */
    public Object toDbValue(Object value) {
        Object v = convert(value);
        return "boolean".equals(type) ? (Boolean.TRUE.equals(v) ? "1" : "0") : v;
    }

    public static Object convert(String type, Object v) {
        if (v == null || "".equals(v) && !"string".equals(type) && !"text".equals(type)) {
            return "boolean".equals(type) ? Boolean.FALSE : null;
        }
        switch (type) {
            case "string":
            case "text":
                return v.toString();
            case "long":
                return v instanceof Boolean ? (Boolean) v ? 1L : 0L
                        : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "int":
                return v instanceof Boolean ? (Boolean) v ? 1 : 0
                        : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).doubleValue() != 0
                        : "1".equals(v) || "true".equalsIgnoreCase(v.toString());
            case "datetime":
                return v instanceof Timestamp ? v : v instanceof Date ? new Timestamp(((Date) v).getTime())
                        : v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString());
            default:
                return v;
        }
    }
}
