// Stand-in for the host platform's list data provider (a plug-in may subclass it to decorate the rows).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entity;
    private QFilter[] filters;
    private String sortField;
    private boolean ascending;

    /** Host side: the list's entity, filters and sort (sortField null: stored order). */
    public void setQuery(String entity, QFilter[] filters, String sortField, boolean ascending) {
        this.entity = entity;
        this.filters = filters;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    /** The rows start .. start + limit - 1 of the list. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = new ArrayList<DynamicObject>(
                Arrays.asList(BusinessDataServiceHelper.load(entity, null, filters)));
        if (sortField != null) {
            Comparator<Comparable> order = Comparator.nullsFirst(Comparator.<Comparable>naturalOrder());
            Comparator<DynamicObject> c = Comparator.comparing(o -> (Comparable) o.get(sortField), order);
            rows.sort(ascending ? c : c.reversed());
        }
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        page.addAll(rows.subList(Math.min(start, rows.size()), (int) Math.min((long) start + limit, rows.size())));
        return page;
    }
}
