// Stand-in for the base library's data copy trigger lookup.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopyTrigger {
    // An isc_data_copy_trigger (data_copy, target_protocal).
    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
    }
}
