/*
 * When a form has no input model, sets input to the id of the iscx_resource record numbered
 * EMPTY_QUERY_PARAMS; if that record does not exist, input stays empty.
 */
package kd.isc.iscx.formplugin.res.dp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DataQueryUtil {

    static void setDefaultInputModel(IDataModel model) {

        if (model.getValue("input") == null) {

            QFilter filter = new QFilter("number", "=", "EMPTY_QUERY_PARAMS");

            DynamicObject res = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{filter});
            if (res != null) {
                model.setValue("input", res.get("id"));
            }

        }
    }
}
