// Stand-in for the host platform's base data (F7) field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends Control {
    private final IDataEntityProperty property;
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<BeforeF7SelectListener>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> detailListeners = new ArrayList<Consumer<BeforeF7ViewDetailEvent>>();
    private boolean f7Click;

    public BasedataEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        detailListeners.add(listener);
    }

    /** True while the F7 button press is being handled. */
    public boolean isF7Click() {
        return f7Click;
    }

    /** Host side: a user presses the F7 button. */
    public void pressF7() {
        f7Click = true;
        try {
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property);
            for (BeforeF7SelectListener l : selectListeners) {
                l.beforeF7Select(e);
            }
        } finally {
            f7Click = false;
        }
    }

    /** Host side: a user clicks the detail link of the record pkId; false when a listener cancelled it. */
    public boolean viewDetail(Object pkId) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId);
        for (Consumer<BeforeF7ViewDetailEvent> l : detailListeners) {
            l.accept(e);
        }
        return !e.isCancel();
    }
}
