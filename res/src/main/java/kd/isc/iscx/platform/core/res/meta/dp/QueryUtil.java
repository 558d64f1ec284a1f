/*
 * Helpers shared by DatabaseQuery and EntityQuery: they resolve a filter or column name to a
 * schema field, throwing an error that names the field and model when it is missing, and convert a
 * filter value into the field's storage form.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public class QueryUtil {
    public static Field getField(StructSchema schema, String fieldName, String modelName) {
        Field f = schema.findField(fieldName);
        if (f == null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("字段(%1$s)在数据模型(%2$s)中不存在。", "QueryUtil_3", "isc-iscx-platform-core", new Object[0]), fieldName, modelName));
        }
        return f;
    }

    /**
     * A Script value is evaluated against params first. A List is converted element by element
     * with f.narrow, and a single value with dataType.narrow, each result then passed through
     * forSave.
     */
    public static Object cast(Field f, Object value, Map<String, Object> params) {
        if (value instanceof Script) {
            value = ((Script) value).eval(params);
        }
        DataType dataType = f.getType();
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            List<Object> values = new ArrayList<>(list.size());
            for (Object v : list) {
                values.add(dataType.forSave(f.narrow(v)));
            }
            return values;
        }
        return dataType.forSave(dataType.narrow(value));
    }
}
