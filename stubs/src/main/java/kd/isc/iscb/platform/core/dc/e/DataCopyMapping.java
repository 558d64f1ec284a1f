// Stand-in for the base library's field mapping error helpers.
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyMapping {
    public static void handleErrors(List<IscBizException> errors) {
        if (errors.isEmpty()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        for (IscBizException e : errors) {
            msg.append(msg.length() == 0 ? "" : "\n").append(e.getMessage());
        }
        throw new IscBizException(msg.toString(), errors.get(0));
    }

    // Parameters are Object: the assembler and evaluator types belong to the project.
    public static IscBizException wrapException(Object assembler, Object evaluator, Object value, Throwable err) {
        return new IscBizException("Value conversion failed: " + evaluator + " -> " + assembler + ", value: " + value
                + ". Cause: " + StringUtil.getCascadeMessage(err), err);
    }
}
