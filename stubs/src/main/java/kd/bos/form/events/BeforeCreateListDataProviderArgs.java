// Stand-in for the host platform's list data provider choice.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider provider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.provider = provider;
    }
}
