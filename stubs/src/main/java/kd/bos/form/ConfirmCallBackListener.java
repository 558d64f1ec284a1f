// Stand-in for the host platform's confirm callback target.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The answer goes to the plug-in given, or to every plug-in of the form when none is. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
