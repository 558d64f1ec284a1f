/*
 * Backs the trigger list: after an operation it opens the lists linked to the selected trigger,
 * starts a run on demand, or lists every resource the trigger depends on. An on-demand start
 * checks the license and the trigger's enabled flag, then branches on the event type. Manual and
 * timer triggers start a job built from the flow definition. Business-event triggers open a
 * parameter form, and its successful close is reported in closedCallBack. Clicking a hyperlink
 * opens the trigger form for that row.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowEngine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;

public class DataFlowTriggerListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("view_define_list".equals(e.getOperateKey())) {
            // Both list views are linked to the selection through the data_flow_trigger field.
            FormOpener.showList(this, "iscx_data_flow_define", "data_flow_trigger", e);
        } else if ("view_stream_list".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream", "data_flow_trigger", e);
        } else if ("start_data_stream".equals(e.getOperateKey())) {
            // Any failure, from the license check or from starting the run, is shown as an error
            // message instead of propagating.
            try {
                DataFlowEngine.checkLicense();
                Object id = FormOpener.getSelectedId(this, e);
                if (id != null) {
                    startDataStream(D.l(id));
                }
            } catch (Exception err) {
                FormOpener.showErrorMessage(getView(), err);
            }
        } else if ("show_all_resources".equals(e.getOperateKey())) {
            long id = D.l(FormOpener.getSelectedId(this, e));
            // Only a positive selected id proceeds.
            if (id > 0) {
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
                long model_id = trigger.getLong("event_model_id");
                long data_flow_id = trigger.getLong("data_flow_id");
                // Dependencies of the event model and of the flow, plus the two ids themselves, go
                // into one set so each resource is listed once.
                Set<Long> resourcesIds = ResourceUtil.findAllResourcesIds(model_id);
                resourcesIds.addAll(ResourceUtil.findAllResourcesIds(data_flow_id));
                resourcesIds.add(model_id);
                resourcesIds.add(data_flow_id);
                FormOpener.showList(this, "iscx_resource", new QFilter("id", "in", resourcesIds));
            }
        }
    }

    private void startDataStream(long id) {
        DataFlowTrigger task = DataFlowTrigger.get(id);
        // A disabled trigger only gets a tip, and nothing is started.
        if (!task.isEnabled()) {
            getView().showTipNotification(ResManager.loadKDString("请先启用所选启动方案",
                    "DataFlowTriggerListPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
        } else {
            switch (task.getEventType()) {
                case "EventModel.Manual":
                case "EventModel.Timer":
                    startDataStreamByQuery(task);
                    break;
                case "EventModel.BizEvent":
                    startEventDataStream(task);
                    break;
                // Any other event type is reported as not runnable, with the type shown in the
                // detail text.
                default:
                    FormOpener.showErrorMessage(getView(),
                            ResManager.loadKDString("所选任务不支持立即执行。",
                                    "DataFlowTriggerListPlugin_1", "isc-iscx-platform-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("所选任务启动类型（%s）待实现。",
                                    "DataFlowTriggerListPlugin_6", "isc-iscx-platform-formplugin", new Object[0]),
                                    task.getEventType()));
                    break;
            }
        }
    }

    private void startDataStreamByQuery(DataFlowTrigger task) {
        // Manual and timer triggers run the flow directly as a job built from its definition.
        DataFlowDefine flow = DataFlowDefine.get(task.getDataFlowId());
        FormOpener.startJob(this, DataFlowHelper.buildJobByFlow(flow));
    }

    private void startEventDataStream(DataFlowTrigger task) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", task.getId());
        // The action id execute_event ties this form's closing to the success check in
        // closedCallBack.
        FormOpener.showForm(this, "iscx_trigger_event_param", ResManager.loadKDString("事件触发补偿",
                "DataFlowTriggerListPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), params, "execute_event");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Only a "success" return from the event form is reported; any other result is silent.
        if ("execute_event".equals(action) && "success".equals(data)) {
            getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!",
                    "DataFlowTriggerListPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, and a positive primary key opens the trigger
        // form instead.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        if (id > 0) {
            FormOpener.showView(this, "iscx_data_flow_trigger", id);
        }
    }

}
