// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;

/*
 * Entity metadata: each META-INF/kd/entities.json on the classpath is a JSON array of entities like
 *   {"name": "iscx_catalog", "table": "t_iscx_catalog", "pk": "long fid",
 *    "fields": {"number": "string", "group": "string FGROUP", "parent": "ref:iscx_catalog"},
 *    "entries": {"rows": {"table": "t_x_row", "pk": "long fentryid", "parent": "fid", "fields": {...}}},
 *    "filters": {"parent": {"property": "type", "cp": "=", "value": "Module"}}, "plugins": ["a.b.OpPlugin"]}
 * A field is "TYPE [COLUMN]"; COLUMN defaults to "f" + name. TYPE: string, text (large), long, int, decimal,
 * boolean (CHAR(1) '1'/'0'), datetime, object (kept as is; models that are never stored) or ref:ENTITY (holds the
 * referenced object; its column holds the id). "pk" is the type and column of the property "id" (default "long fid",
 * entry rows "long fentryid"); entry rows also carry the parent id ("parent", default "fid") and an "fseq" order.
 * An entity without "table" is never stored. Several entities may map one table. "filters": base-data filters of
 * ref fields; "plugins": operation plug-in classes. Optional keys: table, pk, entries, filters, plugins.
 */
public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<String, DynamicObjectType>();

    static {
        load();
    }

    @SuppressWarnings("unchecked")
    private static void load() {
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("META-INF/kd/entities.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map<String, Object> entity : (List<Map<String, Object>>) new Gson().fromJson(r, List.class)) {
                        register(entity);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType t = TYPES.get(name);
        if (t == null) {
            throw new IllegalArgumentException("unknown entity " + name);
        }
        return t;
    }

    public static Collection<DynamicObjectType> getDataEntityTypes() {
        return TYPES.values();
    }

    /** Registers (or replaces) an entity type given as a map of the format above. */
    public static DynamicObjectType register(Map<String, Object> entity) {
        DynamicObjectType t = build((String) entity.get("name"), entity, null, "long fid");
        TYPES.put(t.getName(), t);
        return t;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObjectType build(String name, Map<String, Object> m, String parentColumn, String defaultPk) {
        List<String> plugins = (List<String>) m.get("plugins");
        DynamicObjectType t = new DynamicObjectType(name, (String) m.get("table"), parentColumn,
                plugins == null ? Collections.<String>emptyList() : new ArrayList<String>(plugins));
        Object pk = m.get("pk");
        t.addProperty(property("id", pk == null ? defaultPk : (String) pk, null));
        Map<String, Object> filters = (Map<String, Object>) m.get("filters");
        Map<String, String> fields = (Map<String, String>) m.get("fields");
        if (fields != null) {
            for (Map.Entry<String, String> f : fields.entrySet()) {
                t.addProperty(property(f.getKey(), f.getValue(),
                        filters == null ? null : (Map<String, Object>) filters.get(f.getKey())));
            }
        }
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) m.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Map<String, Object>> e : entries.entrySet()) {
                Object parent = e.getValue().get("parent");
                DynamicObjectType rows = build(e.getKey(), e.getValue(), parent == null ? "fid" : (String) parent, "long fentryid");
                t.addProperty(new DynamicProperty(e.getKey(), "entry", null, rows));
            }
        }
        return t;
    }

    private static DynamicProperty property(String name, String spec, Map<String, Object> filter) {
        String[] s = spec.trim().split("\\s+");
        String column = s.length > 1 ? s[1] : "f" + name;
        return s[0].startsWith("ref:") ? new BasedataProp(name, column, s[0].substring(4), filter)
                : new DynamicProperty(name, s[0], column, null);
    }

    /** The base-data filter configured on a ref field of an entity; it matches all when none is configured. */
    public static FilterCondition getBaseDataFieldFilterMeta(String entity, String field) {
        return new FilterCondition(((BasedataProp) getDataEntityType(entity).getProperty(field)).getFilter());
    }
}
