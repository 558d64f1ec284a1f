// Replacement for the base library's script editor helper.
package kd.isc.iscb.formplugin.util;

public class ScriptCommonUtil {
    /** The form id of the script editor (a form with no plug-in here: it opens and closes with its data). */
    public static String getEditor() {
        return "isc_script_editor";
    }
}
