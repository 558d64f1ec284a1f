// Stand-in for the host platform's entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellListeners = new ArrayList<CellClickListener>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<HyperLinkClickListener>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Host side: a user clicks (or double clicks) the cell of field fieldKey in row. */
    public void clickCell(String fieldKey, int row, boolean doubleClick) {
        selectRows(row);
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : cellListeners) {
            if (doubleClick) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
    }

    /** Host side: a user clicks the hyperlink of field fieldName in row. */
    public void clickHyperLink(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : linkListeners) {
            l.hyperLinkClick(e);
        }
    }
}
