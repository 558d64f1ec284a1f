// Stand-in for the host platform's field editor (every field that is not base data).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
