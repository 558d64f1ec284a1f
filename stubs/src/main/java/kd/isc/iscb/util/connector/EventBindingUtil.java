// Stand-in for the base library's event binding helper.
package kd.isc.iscb.util.connector;

public class EventBindingUtil {
    public enum TriggerType {
        DataFlowTrigger
    }
}
