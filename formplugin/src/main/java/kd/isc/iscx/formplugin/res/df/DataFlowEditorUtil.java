/*
 * Opens the flow diagram behind a data stream in a read-only tab. The stream row gives its define,
 * the define gives the flow resource id, and the stream's id and stored context are passed along
 * so the diagram can show that run.
 */
package kd.isc.iscx.formplugin.res.df;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * Opens the flow diagram of a data stream's define, read-only, with the stream's saved context so the view can show
 * each node's counts.
 */
public class DataFlowEditorUtil {
	public static void openDataFlowProcess(AbstractFormPlugin plugin, long streamId) {
		DynamicObject stream = BusinessDataServiceHelper.loadSingle(streamId, "iscx_data_stream");
		// The stream stores only its define's id. The define's data_flow_id is the resource id
		// that the diagram form opens.
		DynamicObject define = BusinessDataServiceHelper.loadSingle(stream.getLong("data_flow_def"),
				"iscx_data_flow_define");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", define.getLong("data_flow_id"));
		params.put("readOnly", Boolean.TRUE);
		params.put("data_stream_id", streamId);
		// The context is passed as the stored JSON string, without parsing.
		params.put("context", stream.getString("context_tag"));
		String caption = String.format(ResManager.loadKDString("数据流执行过程 - %s", "DataFlowEditorUtil_0",
				"isc-iscx-platform-formplugin"), stream.getString("number"));
		// No close callback is given, so nothing is returned to the calling plugin.
		FormOpener.showTabForm(plugin, "iscx_res_df_flow_diagram", caption, params, null);
	}
}
