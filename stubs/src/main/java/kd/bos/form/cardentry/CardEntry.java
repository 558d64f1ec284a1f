// Stand-in for the host platform's card entry.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry(String key) {
        super(key);
    }
}
