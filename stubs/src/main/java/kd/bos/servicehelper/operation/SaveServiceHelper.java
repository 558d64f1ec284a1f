// Stand-in for the host platform's save service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.EntityStore;

public class SaveServiceHelper {

    /** Inserts or updates each object (entries included); objects without a pk get a new id. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        EntityStore.save(objects);
        return objects;
    }
}
