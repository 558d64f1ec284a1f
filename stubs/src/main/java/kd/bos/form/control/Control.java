// Stand-in for the host platform's form control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: a user clicks the control. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<ClickListener>(clickListeners)) {
            l.click(e);
        }
    }
}
