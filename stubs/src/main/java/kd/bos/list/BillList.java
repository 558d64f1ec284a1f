// Stand-in for the host platform's list control: rows of an entity through the list's filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * The filters are all ANDed: the one the list was shown with, setFilter's, the filter parameter's and the custom
 * filters of the list plug-ins' setFilter event (fired on each query).
 */
public class BillList extends Control {
    public static final String KEY = "billlistap";
    private final String entity;
    private final List<String> columns;
    private final QFilter showFilter;
    private final Consumer<SetFilterEvent> setFilterEvent;
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<CreateListDataProviderListener>();
    private QFilter filter;
    private String sortField;
    private boolean ascending;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private List<CellStyle> cellStyles = new ArrayList<CellStyle>();

    public BillList(String entity, List<String> columns, QFilter showFilter, Consumer<SetFilterEvent> setFilterEvent) {
        super(KEY);
        this.entity = entity;
        this.columns = columns;
        this.showFilter = showFilter;
        this.setFilterEvent = setFilterEvent;
    }

    public String getEntityName() {
        return entity;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** sortType 1 is ascending, any other descending. */
    public void setRowSort(String field, int sortType) {
        sortField = field;
        ascending = sortType == 1;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : getData(0, Integer.MAX_VALUE)) {
            all.add(toSelectedRow(row));
        }
        return all;
    }

    /** {"rows": [[column values in column order]...]}. */
    public Map<String, Object> getQingData(int start, int limit) {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (DynamicObject row : getData(start, limit)) {
            List<Object> values = new ArrayList<Object>(columns.size());
            for (String column : columns) {
                values.add(row.get(column));
            }
            rows.add(values);
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("rows", rows);
        return data;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** Host side: the effective filters of a query. */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<QFilter>();
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<QFilter>());
        setFilterEvent.accept(e);
        for (QFilter f : new QFilter[]{showFilter, filter, filterParameter.getFilter()}) {
            if (f != null) {
                filters.add(f);
            }
        }
        filters.addAll(e.getCustomQFilters());
        return filters;
    }

    /** Host side: the rows through the data provider a plug-in gave, or the default one. */
    public DynamicObjectCollection getData(int start, int limit) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : providerListeners) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setQuery(entity, getFilters().toArray(new QFilter[0]), sortField, ascending);
        return provider.getData(start, limit);
    }

    /** Host side: the user selects the rows of these pks (the first becomes the current row). */
    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        DynamicObjectCollection rows = getData(0, Integer.MAX_VALUE);
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(pk).equals(String.valueOf(row.getPkValue()))) {
                    selectedRows.add(toSelectedRow(row));
                }
            }
        }
        currentRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    private static ListSelectedRow toSelectedRow(DynamicObject row) {
        Object pk = row.getPkValue();
        return new ListSelectedRow(pk, row.getDataEntityType().getProperty("number") != null ? row.getString("number")
                : String.valueOf(pk));
    }
}
