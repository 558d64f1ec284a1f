// Stand-in for the host platform's entity data service.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

/** The field lists are ignored: every field is loaded. A missing object gives null. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * The fields argument is dropped here, so every field gets loaded, whereas the platform's
     * loadSingle loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] list = load(entity, null, filters);
        return list.length == 0 ? null : list[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entity), filters);
    }
}
