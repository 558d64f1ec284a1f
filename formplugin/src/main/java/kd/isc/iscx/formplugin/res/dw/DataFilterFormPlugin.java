/*
 * Edits a data filter resource by moving its details between a stored map and the form model, and
 * by round-tripping its script through a separate script editor form. When the resource loads,
 * bindResourceDetails fills the model. A click on the editor button opens the script editor under
 * the action id "get_script". When that editor closes, closedCallBack matches the same id and
 * writes the returned values back. When the resource is saved, collectResourceDetails reads the
 * same model fields into a new map, and lockModel additionally disables the data_model field.
 */
package kd.isc.iscx.formplugin.res.dw;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

public class DataFilterFormPlugin extends AbstractResourceEditorFormPlugin {

	/**
	 * Type key the base editor uses for resources handled by this plugin.
	 */
	protected String getResourceType() {
		return "DataWeaver.DataFilter";
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click never fires for the button key.
		addClickListeners(new String[] { "btn_open_script_editor" });
		ResourceEditorUtil.bindResourceDetailsViewer(this, "data_model");
	}

	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// The cast assumes every click source delivered here is a Button.
		if ("btn_open_script_editor".equals(((Button) src).getKey())) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The model's script field is sent as "remark" and script_tag as "script";
			// closedCallBack reverses exactly this pairing, so the two places must change
			// together.
			params.put("remark", getModel().getValue("script"));
			params.put("script", getModel().getValue("script_tag"));
			params.put("billStatus", getView().getFormShowParameter().getStatus());
			params.put("env", "data_filter");
			// The value of D.x on connection_required chooses the branch: set gives the editor
			// both $data and $connection as context variables and tips, otherwise only $data.
			if (D.x(getModel().getValue("connection_required"))) {
				params.put("context_variables", Arrays.asList(new String[] { "$data", "$connection" }));
				Map<String, Object> dataTips = newTips("$data", "$data // 数据");
				Map<String, Object> connectionTips = newTips("$connection", "$connection // 系统连接");
				params.put("dynamic_tips", Arrays.asList(new Map[] { connectionTips, dataTips }));
			} else {
				params.put("context_variables", Collections.singletonList("$data"));
				Map<String, Object> dataTips = newTips("$data", "$data // 数据");
				params.put("dynamic_tips", Collections.singletonList(dataTips));
			}
			// The action id "get_script" is what closedCallBack checks to recognise this editor's
			// return.
			FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
					ResManager.loadKDString("过滤条件脚本编辑", "DataFilterFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]), params,
					"get_script");
		}
	}

	/**
	 * Builds one tip map holding the variable under "text" and the display string under "title".
	 */
	private Map<String, Object> newTips(String text, String title) {
		Map<String, Object> dataTips = new HashMap<String, Object>();
		dataTips.put("title", title);
		dataTips.put("text", text);
		return dataTips;
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_script".equals(e.getActionId())) {
			// With no returned data the fields are left unchanged.
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			if (params != null) {
				getModel().setValue("script", params.get("remark"));
				getModel().setValue("script_tag", params.get("script"));
				// Refreshes the script_tag control so the value set above is shown.
				getView().updateView("script_tag");
			}
		}
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		ScriptEditorUtil.bindDataModel(details, model);
		ScriptEditorUtil.bindScript(details, model);
		// Both flags pass through D.x on the way in, while collectResourceDetails reads them back
		// from the model as they stand.
		model.setValue("connection_required", D.x(details.get("connection_required")));
		model.setValue("refresh_ommitted_counter", D.x(details.get("refresh_ommitted_counter")));
	}

	protected void lockModel() {
		super.lockModel();
		// Besides the base locking, the bound data model cannot be switched.
		getView().setEnable(Boolean.FALSE, new String[] { "data_model" });
	}

	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();
		Map<String, Object> details = new HashMap<String, Object>();
		// Keys mirror those read in bindResourceDetails, so saved details load back into the same
		// fields.
		details.put("connection_required", model.getValue("connection_required"));
		details.put("refresh_ommitted_counter", model.getValue("refresh_ommitted_counter"));
		ScriptEditorUtil.collectDataModel(details, model);
		ScriptEditorUtil.collectScript(details, model);
		return details;
	}
}
