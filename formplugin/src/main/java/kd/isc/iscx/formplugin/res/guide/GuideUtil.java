package kd.isc.iscx.formplugin.res.guide;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Stores what the data flow guide returns.
 */
public class GuideUtil {
	/**
	 * A new guide record, created now by the current user, whose guidedata_tag holds the whole returned map as JSON.
	 */
	public static void saveDataFlowGuideInfo(Map<String, Object> data) {
		DynamicObject guide = BusinessDataServiceHelper.newDynamicObject("iscx_guide_resource");
		guide.set("number", D.s(data.get("number")));
		guide.set("name", D.s(data.get("name")));
		guide.set("guide_type", D.s(data.get("guide_type")));
		guide.set("guidedata_tag", Json.toString(data));
		guide.set("creator_id", RequestContext.get().getCurrUserId());
		guide.set("createtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { guide });
	}
}
