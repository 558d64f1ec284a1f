/*
 * Handles callbacks for data flow triggers. start passes the records on to DataFlowHelper.
 * findEventTriggerInfo describes what a trigger listens to, but only when the trigger belongs to
 * the given database link.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.runtime.trigger.BizEventTrigger;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

public class DataFlowEventStarterImpl implements DataFlowEventStarter {
	@Override
	public long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
		return DataFlowHelper.start(dataFlowTriggerId, list);
	}

	@Override
	public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
		// Returns null when the trigger has no flow definition (id not positive) or when the
		// connector's db link differs from dbLinkId. Otherwise it fills in the entity, the joined
		// events, the JSON of the required select fields and the flow's trigger id.
		DataFlowTrigger dataFlowTrigger = DataFlowTrigger.get(dataFlowTriggerId);
		long dataFlowDefineId = dataFlowTrigger.getDataFlowId();
		if (dataFlowDefineId > 0) {
			DataFlowDefine dataFlowDefine = DataFlowDefine.get(dataFlowDefineId);
			// The cast requires the flow's trigger to be a BizEventTrigger; any other kind throws
			// ClassCastException.
			BizEventTrigger trigger = (BizEventTrigger) dataFlowDefine.getTrigger();
			Connector connector = trigger.getConnector();
			if (dbLinkId != connector.getDbLink()) {
				return null;
			}

			EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
			BizEvent bizEvent = trigger.getEventModel();
			eachTriggerInfo.setEntity(bizEvent.getEntityNumber());
			eachTriggerInfo.setEvents(StringUtil.join(bizEvent.getEvents()));
			Map<String,Object> requires = Util.initRequiresMap(bizEvent.getSelectFields());
			eachTriggerInfo.setRequires(Json.toString(requires));
			eachTriggerInfo.setTriggerId(dataFlowDefine.getDataFlowTriggerId());
			eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.DataFlowTrigger);
			return eachTriggerInfo;
		}

		return null;
	}
}
