// Stand-in for the host platform's show parameter of a list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final FilterParameter listFilterParameter = new FilterParameter();

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
