// Stand-in for the host platform's list plug-in base.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** The list of a list form is its control "billlistap". */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void setFilter(SetFilterEvent args) {
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = ((BillList) getControl(BillList.KEY)).getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
