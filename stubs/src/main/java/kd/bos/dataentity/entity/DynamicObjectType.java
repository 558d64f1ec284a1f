// Stand-in for the host platform's ORM entity type (an entity or the row type of an entry).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String parentColumn;
    private final List<String> plugins;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<String, DynamicProperty>();

    /** table is null for a type that is never stored; parentColumn is the parent-id column of an entry's rows. */
    public DynamicObjectType(String name, String table, String parentColumn, List<String> plugins) {
        this.name = name;
        this.table = table;
        this.parentColumn = parentColumn;
        this.plugins = plugins;
    }

    /** The first property added is the primary key "id". */
    public void addProperty(DynamicProperty p) {
        properties.add(p);
        byName.put(p.getName(), p);
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return table;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    /** Class names of the entity's operation plug-ins. */
    public List<String> getOperationPlugins() {
        return plugins;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** null when there is no such property. */
    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return (DynamicProperty) properties.get(0);
    }
}
