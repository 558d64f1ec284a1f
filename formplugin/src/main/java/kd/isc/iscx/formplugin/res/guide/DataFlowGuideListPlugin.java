/*
 * Drives the data flow guide list: toolbar operations open the guide step wizard or the data copy
 * conversion form, and the wizard's close callback saves or updates the guide record. A new guide
 * opens "iscx_guide_step" with action id "save_guide". An edit, from the edit operation or a
 * hyperlink click, reloads the stored JSON in "guidedata_tag", adds the record id and reopens the
 * wizard with "update_guide". closedCallBack uses that action id to choose between creating a
 * record through GuideUtil and overwriting the existing record's JSON.
 */
package kd.isc.iscx.formplugin.res.guide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.Json;

public class DataFlowGuideListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("new_guide".equals(operateKey)) {
			Map<String, Object> customParams = new HashMap<String, Object>();
			customParams.put("time", System.currentTimeMillis());
			FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "save_guide");
		} else if ("edit_guide".equals(operateKey)) {
			// The pk ids come from the operation result, so editing proceeds only when exactly one
			// selected row succeeded; zero or several rows show the same tip.
			List<Object> objects = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
			if (objects.size() == 1) {
				editFlowGuide(objects.get(0));
			} else {
				getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "DataFlowGuideListPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
			}
		} else if ("dc_2_df".equals(operateKey)) {
			FormOpener.showForm(this, "iscx_dc_to_data_stream", null);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Return data that is not a Map, including null, skips saving, but the list is still
		// refreshed afterwards.
		Object returnData = e.getReturnData();
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) returnData;
			if ("save_guide".equals(e.getActionId())) {
				// 保存对象流方案向导信息
				GuideUtil.saveDataFlowGuideInfo(data);
			} else if ("update_guide".equals(e.getActionId())) {
				// 修改对象流方案向导信息
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.get("iscx_guide_id"), "iscx_guide_resource");
				// The whole returned map, including the "iscx_guide_id" used to load the record,
				// is stored back as the guide's JSON.
				dynamicObject.set("guidedata_tag", Json.toString(data));
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			}
		}
		this.getView().invokeOperation("refresh");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling the default hyperlink handling replaces the standard record view with the
		// guide wizard.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow current = billList.getCurrentSelectedRowInfo();
		Object selectedId = current.getPrimaryKeyValue();
		editFlowGuide(selectedId);
	}

	@SuppressWarnings("unchecked")
	private void editFlowGuide(Object selectedId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedId, "iscx_guide_resource");
		Map<String, Object> customParams = (Map<String, Object>) Json.toObject(dynamicObject.getString("guidedata_tag"));
		// The id travels with the params so the "update_guide" callback can find which record to
		// overwrite.
		customParams.put("iscx_guide_id", selectedId);
		// Only guides whose stored type is "metadata" reopen the wizard; any other type does
		// nothing.
		if ("metadata".equals(customParams.get("guide_type"))) {
			FormOpener.showTabForm(this, "iscx_guide_step", null, customParams, "update_guide");
		}
	}

}
