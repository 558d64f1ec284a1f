/*
 * Compiles a default and an extension script from a details map against one compile context, then
 * evaluates them in that order on the same runtime map, so the extension script sees any entries
 * the default script wrote.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public final class ExtensibleScript {
    private Script default_script;

    private Script ext_script;

    public ExtensibleScript(Map<String, Object> details, Map<String, Object> ctx) {
        this.default_script = Script.compile(D.s(details.get("default_script_tag")), ctx);
        this.ext_script = Script.compile(D.s(details.get("ext_script_tag")), ctx);
        // The timeout from details is multiplied by 1000; zero or negative leaves both scripts'
        // timeouts unchanged.
        int timeout = D.i(details.get("timeout")) * 1000;
        if (timeout > 0) {
            this.default_script.setTimeout(timeout);
            this.ext_script.setTimeout(timeout);
        }
    }

    public void eval(Map<String, Object> ctx) {
        this.default_script.eval(ctx);
        this.ext_script.eval(ctx);
    }
}
