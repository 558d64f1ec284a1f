// Stand-in for the base library's hook through which business events start data flows.
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface DataFlowEventStarter {
    long[] start(long dataFlowTriggerId, List<Map<String, Object>> list);

    EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);
}
