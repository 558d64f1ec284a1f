/*
 * Dialog for choosing a resource type. A card entry of type groups sits on the left, and a bill
 * list of types on the right. beforeBindData turns the "catalog" parameter into a catalog_type
 * model value and sets the first filter. afterBindData builds the group rows from T_ISCX_RES_TYPE,
 * selects row 0 and filters the list by it. Group clicks and searches rebuild the filter, and
 * every filter goes through decorateFilter to add the catalog flag. Each refresh attaches a data
 * provider that fills logo URLs and localized group names. "next" returns the chosen type's
 * new-form id to the parent.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;

public class ResourceTypeSelectorFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener,
        SearchEnterListener {

    private static final String BILLLISTAP = "billlistap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String GROUP = "group";
    private static final String TYPE_GROUP = "typegroup";
    private static final String LOGO = "icon_url";
    /**
     * This host name is replaced by the machine's local address when logo URLs are built.
     */
    private static final String LOCALHOST = "localhost";
    private static final String PRIORITY = "priority";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // The search listener is registered only when the group entry grid exists.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        BillList billList = billListAfterSearchFilter(evt);
        refreshBillList(billList);
        // This only moves the highlight to row 0 through selectRows. The list keeps the search
        // filter set above.
        this.setDefaultGroup();
    }

    private BillList billListAfterSearchFilter(SearchEnterEvent evt) {
        String searchText = evt.getText();
        BillList billList = this.getControl(BILLLISTAP);
        // Empty text keeps the current filter; otherwise name or number must contain the text,
        // ignoring case, and this replaces any group filter while the catalog restriction and an
        // exact menu type are kept.
        if (StringUtils.isNotEmpty(searchText)) {
            QFilter filter = new QFilter("name", "ilike", "%" + searchText + "%").or(
                    new QFilter("number", "ilike", "%" + searchText + "%"));
            String menuResType = D.s(this.getView().getFormShowParameter().getCustomParams().get("menu_iscx_res_type"));
            if (menuResType != null && menuResType.contains(".")) {
                // A dotted menu type names one exact type. For example, "DataWeaver.DataFlow"
                // narrows the search to number equal to that value.
                filter = new QFilter("number", QCP.equals, menuResType).and(filter);
            }
            billList.getFilterParameter().setFilter(this.decorateFilter(filter));
        }
        return billList;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // A negative row index is ignored and leaves the list as it was.
        if (evt.getRowIndex() >= 0) {
            BillList billList = billListAfterGroupFilter(evt.getRowIndex());
            refreshBillList(billList);
        }
    }

    private void refreshBillList(BillList billList) {
        // A new resourceTypeDataProvider is attached on each refresh so that reloaded rows get
        // their logo and group label.
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());
        sortResourceType();
        this.getView().updateView(BILLLISTAP);
    }

    private BillList billListAfterGroupFilter(int rowIndex) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRYENTITY);
        // group_code holds "ALL" or a ResourceTypeGroup name written by initResourceGroup. valueOf
        // maps the name back to the stored group value. "ALL" means no group condition.
        String groupCode = collection.get(rowIndex).getString("group_code");
        QFilter filter = "ALL".equals(groupCode) ? null : new QFilter(GROUP, QCP.equals, ResourceTypeGroup.valueOf(groupCode).value());

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        // The exact-number condition is joined to the group filter with and. When the row is ALL,
        // it stands alone.
        if (menuResType != null && menuResType.contains(".")) {
            if (filter != null) {
                filter.and(new QFilter("number", QCP.equals, menuResType));
            }
            else {
                filter = new QFilter("number", QCP.equals, menuResType);
            }
        }
        BillList billList = this.getControl(BILLLISTAP);
        billList.getFilterParameter().setFilter(this.decorateFilter(filter));
        return billList;
    }

    /**
     * Adds the for_module, for_solution or for_common flag for the matching catalog type. Any
     * other value, such as "NONE", returns the filter as given, which may be null.
     */
    private QFilter decorateFilter(QFilter filter) {
        String catalogType = D.s(this.getModel().getValue("catalog_type"));
        if (CatalogType.Module.name().equals(catalogType)) {
            return new QFilter("for_module", "=", Boolean.TRUE).and(filter);
        }
        if (CatalogType.Solution.name().equals(catalogType)) {
            return new QFilter("for_solution", "=", Boolean.TRUE).and(filter);
        }
        if (CatalogType.Common.name().equals(catalogType)) {
            return new QFilter("for_common", "=", Boolean.TRUE).and(filter);
        }
        return filter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());
        // catalog_type must be set here, because decorateFilter and queryAllResourceGroup read it
        // from the model afterwards.
        this.getModel().setValue("catalog_type", this.getCatalogType());

        QFilter qFilter = null;
		// An optional "group" parameter prefilters the first bind by the group field.
		// afterBindData uses the same parameter to pick the card row.
		String group = D.s(this.getView().getFormShowParameter().getCustomParam(GROUP));
		if (group != null) {
			qFilter = new QFilter(GROUP, QCP.equals, group);
		}
		billList.setFilter(decorateFilter(qFilter));
    }

    private String getCatalogType() {
        // A catalog id of 0 gives "NONE", which leaves both the filters and the group query
        // without a catalog condition.
        long catalogId = D.l(this.getView().getFormShowParameter().getCustomParam("catalog"));
        if (catalogId == 0L) {
            return "NONE";
        }
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog", "type");
        return catalog.getString("type");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        sortResourceType();
        // initResourceGroup selects row 0; a matching "group" parameter then moves the selection
        // to its row, compared against the stored group code, and applies that row's filter.
        initResourceGroup();
        String group = D.s(this.getView().getFormShowParameter().getCustomParam(GROUP));
		if (group != null) {
			DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
			for (int i = 0; i < collection.size(); i++) {
				if (group.equals(collection.get(i).get("group_code"))) {
					CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
					cardEntry.selectRows(i);
					refreshBillList(billListAfterGroupFilter(i));
					break;
				}
			}
			return;
		}
    }

    private void sortResourceType() {
        BillList billList = getControl(BILLLISTAP);
        billList.setRowSort(PRIORITY, 1);
    }

    private void initResourceGroup() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
        // The rows are cleared so that each call rebuilds the groups instead of appending to them.
        entry.clear();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        // The "All" row exists only without a menu type. With a menu type, the first queried group
        // becomes row 0 and the default filter.
        if (menuResType == null) {
            DynamicObject newEntry = entry.addNew();
            newEntry.set(TYPE_GROUP, ResManager.loadKDString("全部", "ResourceTypeSelectorFormPlugin_0", "isc-iscx-platform-formplugin" ));
            newEntry.set("group_code", "ALL");
        }

        HashSet<Object> groups = new HashSet<Object>();
        for (DataRow dataRow : queryAllResourceGroup()) {
            String group = D.s(dataRow.getValue(0));
            ResourceTypeGroup typeGroup = ResourceTypeGroup.get(group);
            group = typeGroup.loadKDString();
            // Groups are deduplicated by their localized label. The query returns one row per type
            // ordered by fpriority, so types in groups X, Y, X give rows X, Y.
            if (groups.add(group)) {
                DynamicObject newEntry = entry.addNew();
                newEntry.set(TYPE_GROUP, group);
                newEntry.set("group_code", typeGroup.name());
            }
        }

        this.getView().updateView(ENTRYENTITY);
        setDefaultGroup();
        // Applies row 0's filter, either ALL or the first group, to match the default selection.
        BillList billList = billListAfterGroupFilter(0);
        refreshBillList(billList);

    }

    private void setDefaultGroup() {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.selectRows(0);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("next".equals(eventArgs.getOperateKey())) {
            BillList billList = getControl(BILLLISTAP);
            ListSelectedRowCollection selectResources = billList.getSelectedRows();
            // Exactly one type must be selected. Zero or several selections show an error and keep
            // the dialog open.
            if (selectResources.size() == 1) {
                returnResourceFormId(selectResources);
            }else {
                getView().showErrorNotification(ResManager.loadKDString("请先选择一种类型。", "ResourceTypeSelectorFormPlugin_1", "isc-iscx-platform-formplugin" ));
            }
        }
    }

    private void returnResourceFormId(ListSelectedRowCollection selectResources) {
        String number = selectResources.get(0).getNumber();
        ResourceType resource = ResourceType.get(number);
        // The new-form id returned here is what ResourceListPlugin's "select_resource" callback
        // opens.
        this.getView().returnDataToParent(resource.getNewFormId());
        this.getView().close();
    }

    private List<DataRow> queryAllResourceGroup() {
        String sql;
        String catalogType = (String)this.getModel().getValue("catalog_type");
        if (CatalogType.Module.name().equals(catalogType)) {
            sql = "SELECT FGROUP,fpriority FROM T_ISCX_RES_TYPE WHERE for_module = '1'";
        }
        else if (CatalogType.Solution.name().equals(catalogType)) {
            sql = "SELECT FGROUP,fpriority FROM T_ISCX_RES_TYPE WHERE for_solution = '1'";
        }
        else if (CatalogType.Common.name().equals(catalogType)) {
            sql = "SELECT FGROUP,fpriority FROM T_ISCX_RES_TYPE WHERE for_common = '1'";
        }
        else {
            // "WHERE 1=1" lets the menu condition below be appended with AND in every branch.
            sql = "SELECT FGROUP,fpriority FROM T_ISCX_RES_TYPE WHERE 1=1";
        }
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        if (menuResType != null) {
            // This is a prefix match bound as VARCHAR. For example, menu "DataWeaver" matches
            // numbers such as "DataWeaver.DataFlow".
            sql = sql + " AND fnumber like ?";
            values.add(menuResType + "%");
            types.add(Types.VARCHAR);
        }
        sql = sql + " ORDER BY fpriority";
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, values, types);
        }
        finally {
            // The connection is closed in finally after executeList has read all rows.
            DbUtil.close(cn);
        }
    }


    /**
     * Acts as both the list's data provider and the listener that installs it.
     * createListDataProvider hands the bill list this instance.
     */
    static class resourceTypeDataProvider extends ListDataProvider implements CreateListDataProviderListener {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Empty pages, and rows whose entity has no icon_url property, are returned untouched.
            if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey(
                    LOGO)) {
                return rows;
            }
            setFieldData(rows);
            return rows;
        }

        private void setFieldData(DynamicObjectCollection rows) {
            // Uses the domain context URL with localhost replaced by the local address. A type
            // numbered X gets ".../kingdee/isc/isc_res_type_logo/X.png".
            String url = UrlService.getDomainContextUrl().replace(LOCALHOST, NetUtil.getLocalAddress());
            for (DynamicObject row : rows) {
                row.set(LOGO, url + "/kingdee/isc/isc_res_type_logo/" + D.s(row.get("number") + ".png"));
                // The stored group value in each row is overwritten with its localized label for
                // display.
                row.set(GROUP, ResourceTypeGroup.get(row.getString(GROUP)).loadKDString());
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(this);
        }
    }

}
