/*
 * Edits a message-queue event resource, moving the queue, charset and parser script between the
 * details map and the form model. bindResourceDetails reads the queue's id from a nested map, and
 * collectResourceDetails writes the selected queue back as a map. The two trigger hooks report to
 * the base class that this resource is used by triggers through the event_model_id field.
 */
package kd.isc.iscx.formplugin.res.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;

public class MQEventFormPlugin extends AbstractResourceEditorFormPlugin {

	protected String getResourceType() {
		return "EventModel.MQ";
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		ResourceEditorUtil.bindResourceDetailsViewer(this, "message_queue");
	}

	protected void lockModel() {
		super.lockModel();
		getView().setEnable(Boolean.FALSE, new String[] { "message_queue" });
	}

	protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
		IDataModel model = getModel();
		// Empty details leave the model untouched; otherwise message_queue must be a map holding
		// an id.
		if (!details.isEmpty()) {
			model.setValue("message_queue", ((Map<String, Object>) details.get("message_queue")).get("id"));
			model.setValue("message_charset", details.get("message_charset"));
			// parser_script gets a shortened copy (limit 1000) and parser_script_tag the full
			// text; collectResourceDetails saves the tag, so the shortening never reaches stored
			// details.
			model.setValue("parser_script", StringUtil.trim(details.get("parser_script"), 1000));
			model.setValue("parser_script_tag", details.get("parser_script"));
		}
	}

	protected Map<String, Object> collectResourceDetails() {
		IDataModel model = getModel();
		Map<String, Object> details = new HashMap<String, Object>();
		DynamicObject message_queue = (DynamicObject) model.getValue("message_queue");
		details.put("data_model", ResourceEditorUtil.toMap(message_queue));
		// The same queue map is stored under both data_model and message_queue.
		details.put("message_queue", ResourceEditorUtil.toMap(message_queue));
		details.put("message_charset", model.getValue("message_charset"));
		details.put("parser_script", model.getValue("parser_script_tag"));
		return details;
	}

	protected boolean isUsedInTrigger() {
		return true;
	}

	protected String getUsedField() {
		return "event_model_id";
	}
}
