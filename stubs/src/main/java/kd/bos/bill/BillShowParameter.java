// Stand-in for the host platform's show parameter of a bill form.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on the record with this pk (none: new data). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
