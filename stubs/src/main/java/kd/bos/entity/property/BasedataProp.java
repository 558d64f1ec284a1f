// Stand-in for the host platform's base-data (reference) property.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final Map<String, Object> filter;

    public BasedataProp(String name, String column, String baseEntityId, Map<String, Object> filter) {
        super(name, "ref", column, null);
        this.baseEntityId = baseEntityId;
        this.filter = filter;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The configured base-data filter ({property, cp, value}) or null. */
    public Map<String, Object> getFilter() {
        return filter;
    }

    /** A referenced object stays as it is; an id is kept as the referenced pk's type; an empty id is null. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        DynamicProperty pk = EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey();
        Object id = pk.convert(value);
        return id == null || id.equals(pk.getDefaultValue()) ? null : id;
    }

    /** The id; 0 (or null for string ids) when empty. */
    @Override
    public Object toDbValue(Object value) {
        Object v = convert(value);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v == null ? EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey().getDefaultValue() : v;
    }
}
