package kd.isc.iscx.formplugin.res;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * Moves the fields that several resource editors share between the details and the form model: the data model
 * (data filters), the input and output models (data queries), and the script with its remark.
 */
public class ScriptEditorUtil {
	public static void bindDataModel(Map<String, Object> details, IDataModel model) {
		bindRef(details, model, "data_model");
	}

	public static void collectDataModel(Map<String, Object> details, IDataModel model) {
		collectRef(details, model, "data_model");
	}

	public static void bindDataModel2(Map<String, Object> details, IDataModel model) {
		bindRef(details, model, "input");
		bindRef(details, model, "output");
	}

	public static void collectDataModel2(Map<String, Object> details, IDataModel model) {
		collectRef(details, model, "input");
		collectRef(details, model, "output");
	}

	public static void bindScript(Map<String, Object> details, IDataModel model) {
		model.setValue("script", details.get("script"));
		model.setValue("script_tag", details.get("script_tag"));
	}

	public static void collectScript(Map<String, Object> details, IDataModel model) {
		details.put("script", model.getValue("script"));
		details.put("script_tag", model.getValue("script_tag"));
	}

	private static void bindRef(Map<String, Object> details, IDataModel model, String key) {
		model.setValue(key, ResourceUtil.getValue(details, key, "id"));
	}

	private static void collectRef(Map<String, Object> details, IDataModel model, String key) {
		details.put(key, ResourceEditorUtil.toMap((DynamicObject) model.getValue(key)));
	}
}
