/*
 * List plugin for iscx_resource records. The "menu_iscx_res_type" custom parameter decides which
 * toolbar items are visible, and setFilter uses it to restrict rows to that menu's types. Toolbar
 * operations arrive in afterDoOperation and open other forms through FormOpener, each with an
 * action id. Those forms report back through closedCallBack, where the action id picks the
 * follow-up. For example, "select_type" opens the type selector under "select_resource". The
 * selector returns a form id, and that form is opened under "refresh_list", whose callback reloads
 * the list. A row click shows the test button only for a single value-converter row.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.formplugin.res.guide.GuideUtil;
import kd.isc.iscx.formplugin.res.topology.IscxTopologyEnum;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;

public class ResourceListPlugin extends AbstractListPlugin implements ListRowClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The test button starts hidden. Only setTestButtonVisible, on a row click, can show it
        // again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"test_btn"});
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        // The data-flow menu shows the guide and trigger-list buttons and hides
        // import-from-metadata. The EventModel menu also hides import. Every other menu hides the
        // guide and trigger-list buttons.
        if ("DataWeaver.DataFlow".equals(D.s(showParameter.get("menu_iscx_res_type")))) {
            getView().setVisible(Boolean.TRUE, new String[] {"dataflow_guide", "show_triggerlist"});
            getView().setVisible(Boolean.FALSE, new String[] {"frommetadata"});
        }else {
            getView().setVisible(Boolean.FALSE, new String[] {"dataflow_guide", "show_triggerlist"});
        }
        if ("EventModel".equals(D.s(showParameter.get("menu_iscx_res_type")))) {
        	getView().setVisible(Boolean.FALSE, new String[] {"frommetadata"});
        }

        // Pushes the visibility changes made above to the client.
        this.getView().updateView();
    }

    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
		this.setTestButtonVisible(evt);
    }

    private void setTestButtonVisible(ListRowClickEvent evt) {
    	// Hiding first means any selection other than exactly one row leaves the button hidden.
    	// For example, two selected converter rows still hide it.
    	getView().setVisible(Boolean.FALSE, new String[] {"test_btn"});
		ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
		if (selectedRows.size() == 1) {
			Object pk = selectedRows.get(0).getPrimaryKeyValue();
			DynamicObject resource = BusinessDataServiceHelper.loadSingle(pk, "iscx_resource");
			// The type number's "ValueConvert" prefix decides. This loads the full resource record
			// for the clicked row.
			if (resource.getString("type.number").startsWith("ValueConvert")) {
				getView().setVisible(Boolean.TRUE, new String[] {"test_btn"});
			}
		}
	}

	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink action is cancelled. The editor opens under "refresh_list", so
        // closing it with a saved id refreshes this list.
        args.setCancel(true);
        long id = D.l(this.getFocusRowPkId());
        ResourceEditorUtil.openResourceEditor(id, this, "refresh_list");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // These action ids match the callback ids passed when this class opened the child forms.
        if ("refresh_list".equals(evt.getActionId())) {
            if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>)returnData;
                // The list refreshes only for a map carrying a positive id. For example, {id: 0}
                // or a non-map return leaves it unchanged.
                if (D.l(data.get("id")) > 0) {
                    this.getView().invokeOperation("refresh");
                }
            }
        }
        else if ("select_resource".equals(evt.getActionId())) {
            // The type selector returns the new-form id of the chosen type as a string. When
            // nothing comes back, no form opens.
            String formId = D.s(returnData);
            if (formId != null) {
                Map<String, Object> params = new HashMap<String, Object>(1);
                // The catalog held in the page cache is passed on. The type selector turns it into
                // a catalog-type restriction.
                params.put("catalog", this.getView().getPageCache().get("catalog"));
                // The flow diagram form opens as a tab with a timestamp parameter. All other
                // resource forms open through showForm. Both reply under "refresh_list".
                if(formId.equals("iscx_res_df_flow_diagram")) {
                	params.put("timeStamp", System.currentTimeMillis());
                    FormOpener.showTabForm(this, formId, null, params, "refresh_list");
                }else {
                    FormOpener.showForm(this, formId, null, params, "refresh_list");	
                }
            }
        }
        else if("get_meta".equals(evt.getActionId())) {
        	if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>)returnData;
                // The map returned by the import-meta form goes to ImportMetaToIscxResourceUtil,
                // which opens the import step with the same refresh callback.
                ImportMetaToIscxResourceUtil.showImportModel(data, this, "refresh_list");
        	}
        }
        else if("dataflow_guide".equals(evt.getActionId())) {
        	if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>)returnData;
                // Whatever the guide form returns as a map is handed to GuideUtil to save.
                GuideUtil.saveDataFlowGuideInfo(data);
        	} 
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("select_type".equals(args.getOperateKey())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // This list's own custom parameters, including menu_iscx_res_type, go to the type
            // selector. The selector uses them to limit its groups and types.
            FormOpener.showForm(this, "iscx_resource_type_select", null, params, "select_resource");
        }
        else if ("parse_test".equals(args.getOperateKey())) {
            Object id = FormOpener.getSelectedId(this, args);
            if (id != null) {
                // Loading the selected resource through ResourceUtil is the parse check. Its
                // string form is shown in a notification for 3000 ms.
                Resource res = ResourceUtil.getResource(D.l(id));
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("解析成功，资源是：%s",
                		"ResourceListPlugin_2", "isc-iscx-platform-formplugin" ), res), 3000);
            }
        }
        else if("frommetadata".equalsIgnoreCase(args.getOperateKey())) {
        	Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            FormOpener.showForm(this, "iscx_import_meta2resource", null, params, "get_meta");
        }
        else if ("copy_model".equals(args.getOperateKey())) {
			Object id = FormOpener.getSelectedId(this, args);
			if (id != null) {
				ResourceEditorUtil.openResourceEditor(D.l(id), this, true, "refresh_list");
			}
        }
        else if ("test".equals(args.getOperateKey())) {
        	Object id = FormOpener.getSelectedId(this, args);
        	Resource res = ResourceUtil.getResource(D.l(id));
        	// Only resources that parse to an AbstractValueConverter open the iscx_res_vc_test
        	// form with their id. Other resources get a "not supported" tip.
        	if (res instanceof AbstractValueConverter) {
        		Map<String, Object> params = new HashMap<String, Object>();
        		params.put("id", id);
        		FormOpener.showForm(this, "iscx_res_vc_test", params);
        	}else {
        		this.getView().showTipNotification(ResManager.loadKDString("不支持测试", "ResourceListPlugin_1", "isc-iscx-platform-formplugin" ));
        	}
        }
        else if("topology".equals(args.getOperateKey())) {
        	this.showTopologyView(args);
        }
        else if("topology_list".equals(args.getOperateKey())) {
            this.showResList(args);
        }
        else if("dataflow_guide".equals(args.getOperateKey())) {
            Map<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("time", System.currentTimeMillis());
            FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "dataflow_guide");
        }
        else if("show_triggerlist".equals(args.getOperateKey())) {
        	FormOpener.showList(this, "iscx_data_flow_trigger", "data_flow", args);
        }
    }
    
    /**
     * Finds resources whose details tag or extensions tag text contains the selected id, then
     * lists them. The match is by substring, so id 12 also matches a tag holding 312.
     */
    private void showResList(AfterDoOperationEventArgs args) {
    	Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			List<Long> resources = new ArrayList<Long>();
			String sql = "select distinct fid from t_iscx_res_main "
					+ " where fdetails_tag like '%" + id + "%' or fextensions_tag like '%" + id + "%'";
			// The connection is closed in the finally block, so it is released even if the query
			// or a read throws.
			Connection cn = TX.getConnection("ISCB", false, new String[0]);
			try {
				ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
				DataRow data = reader.read();
				// reader.read() returns null after the last row, which ends the loop. Each fid is
				// collected as a long.
				while(data != null) {
					resources.add(D.l(data.get("fid")));
					data = reader.read();
				}
			} finally {
				DbUtil.close(cn, true);
			}
			FormOpener.showList(this, "iscx_resource", new QFilter("id", QCP.in, resources));
		}
    }

    private void showTopologyView(AfterDoOperationEventArgs args) {
        // A non-positive id opens nothing.
        long id = D.l(FormOpener.getSelectedId(this, args));
		if (id > 0) {
			DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        	// The type number and the id are the topology view's parameters.
        	// IscxTopologyEnum.buildName builds the tab name from the same pair.
        	String type = res.getDynamicObject("type").getString("number");
        	Map<String, Object> params = new HashMap<String, Object>(2);
        	params.put("type", type);
        	params.put("id", id);
        	FormOpener.showTabForm(this, "iscx_topology_view", IscxTopologyEnum.buildName(id, type), params, "");
    	}
	}

	@Override
	public void setFilter(SetFilterEvent args) {
		super.setFilter(args);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String menuIscxResType = D.s(customParams.get("menu_iscx_res_type"));
		// Without a menu type the list is unfiltered. Otherwise MenuResourceTypeUtil supplies the
		// type values for that menu, which are added as an "in" condition.
		if (menuIscxResType != null) {
			List<QFilter> filters = args.getCustomQFilters();
			filters.add(new QFilter("type", "in", MenuResourceTypeUtil.getMenuResourceType(menuIscxResType)));
			args.setCustomQFilters(filters);
		}
	}


}
