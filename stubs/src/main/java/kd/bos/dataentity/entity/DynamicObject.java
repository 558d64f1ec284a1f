// Stand-in for the host platform's ORM entity object.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Values by property name. A reference holds its object, or only its id until first read (then it is loaded);
 * "ref_id" and "ref.id" give the id without loading; "a.b" reads through references.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty d = (DynamicProperty) p;
            values.put(d.getName(), d.getItemType() != null ? new DynamicObjectCollection(d.getItemType())
                    : d.getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            Object v = values.get(name);
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            DynamicObject o = BusinessDataServiceHelper.loadSingle(v, ((BasedataProp) p).getBaseEntityId());
            if (o != null) {
                values.put(name, o);
            }
            return o;
        }
        if (p != null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        String head = dot < 0 ? null : name.substring(0, dot);
        BasedataProp ref = name.endsWith("_id") ? ref(name.substring(0, name.length() - 3))
                : name.equals(head + ".id") ? ref(head) : null;
        if (ref != null) {
            return ref.toDbValue(values.get(ref.getName()));
        }
        if (dot < 0) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        DynamicObject o = (DynamicObject) get(head);
        return o == null ? null : o.get(name.substring(dot + 1));
    }

    private BasedataProp ref(String name) {
        DynamicProperty p = type.getProperty(name);
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    /** Values are converted to the property's type; a reference takes an object or an id, "ref_id" an id. */
    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = ref(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (p.getItemType() != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
        } else {
            values.put(p.getName(), p.convert(value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return (Long) DynamicProperty.convert("long", number(get(name)));
    }

    public int getInt(String name) {
        return (Integer) DynamicProperty.convert("int", number(get(name)));
    }

    private static Object number(Object v) {
        return v == null || "".equals(v) ? 0 : v;
    }

    public boolean getBoolean(String name) {
        return (Boolean) DynamicProperty.convert("boolean", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
