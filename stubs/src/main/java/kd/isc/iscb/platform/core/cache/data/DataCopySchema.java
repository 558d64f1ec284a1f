// Stand-in for the base library's data copy schema lookup.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopySchema {
    // An isc_data_copy with its relation_mapping entry.
    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
    }
}
