// Stand-in for the base library's event trigger binding bean.
package kd.isc.iscb.util.bean;

import kd.isc.iscb.util.connector.EventBindingUtil;

public class EachTriggerInfo {
    private String entity;
    private String events;
    private String requires;
    private long triggerId;
    private EventBindingUtil.TriggerType triggerType;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public String getRequires() {
        return requires;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    public void setTriggerType(EventBindingUtil.TriggerType triggerType) {
        this.triggerType = triggerType;
    }
}
