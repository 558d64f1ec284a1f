/*
 * Edits a trigger record that pairs a data flow resource with an event model, and keeps the form's
 * derived grids in step with the resource metadata. When the form binds and whenever data_flow
 * changes, the connectors grid is rebuilt from the flow's metadata, event_model is taken from the
 * flow, and the params grid and event_type are refreshed from that event model. Modify and save
 * are cancelled while the stored record is enabled; a Yes on the confirm runs disable and then
 * modify. A successful save sends a result map to the parent form and closes the form.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dw.ConnectorInfo;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

public class DataFlowTriggerFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the shared resource viewer onto these four resource fields; selections made
        // through them come back in closedCallBack.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "data_flow", "event_model", "failed_notice",
                "success_notice");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Hands the closed event to ResourceEditorUtil so a value picked in a resource selector
        // reaches its field.
        ResourceEditorUtil.closedResourceSelector(this, evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //指定了flow_id参数，传递数据集成方案，自动填写数据集成方案字段且不可编辑
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        long flow_id = D.l(map.get("flow_id"));
        // Zero means the caller gave no preset flow, so the field stays as loaded and editable.
        if(flow_id != 0) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(flow_id, "iscx_resource");
            this.getModel().setValue("data_flow", obj);
            // Locked so the flow passed in by the caller cannot be swapped on this form.
            this.getView().setEnable(Boolean.FALSE, "data_flow");
        }
        // Read back from the model after the optional preset, so a preset flow and a flow already
        // saved on the record both drive the grids.
        DynamicObject flow = (DynamicObject) getModel().getValue("data_flow");
        if (flow != null) {
            resetConnectors(flow);
            // resetEventModel also refreshes params and event_type when the flow has an event
            // model; the block below repeats that from whatever event_model now holds, which
            // covers a flow without one.
            resetEventModel(flow);
        }
        DynamicObject event = (DynamicObject) getModel().getValue("event_model");
        if (event != null) {
            resetParams(event);
            setEventType(event);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only data_flow and name changes react here; editing event_model directly does not
        // refresh params or event_type in this method.
        if ("data_flow".equals(e.getProperty().getName())) {
            IDataModel model = getModel();
            DynamicObject flow = (DynamicObject) model.getValue("data_flow");
            if (flow != null) {
                resetConnectors(flow);
                resetEventModel(flow);
            }
        } else if ("name".equals(e.getProperty().getName())) {
            IDataModel model = getModel();
            String name = D.s(model.getValue("name"));
            String number = D.s(model.getValue("number"));
            // A number is derived only while it is empty, so renaming after a number exists leaves
            // the number unchanged.
            if (name != null && number == null) {
                model.setValue("number", Hash.mur24(name));
            }
        }
    }

    /**
     * Loads the flow's DataFlow metadata by resource id and, if it has an event model, writes that
     * id into event_model; the model resolves it, and the object read back drives params and
     * event_type. A flow with no event model leaves event_model untouched.
     */
    private void resetEventModel(DynamicObject flow) {
        AbstractEventModel eventModel = ((DataFlow) ResourceUtil.getResource(flow.getLong("id"))).getEventModel();
        if (eventModel != null) {
            IDataModel model = getModel();
            model.setValue("event_model", eventModel.getId());
            DynamicObject event = (DynamicObject) model.getValue("event_model");
            resetParams(event);
            setEventType(event);
        }
    }

    private void setEventType(DynamicObject event) {
        String type = event.getString("type.id");
        // Writes only on a real difference, so an unchanged type causes no setValue.
        if (!type.equals(getModel().getValue("event_type"))) {
            getModel().setValue("event_type", type);
        }
    }

    /**
     * Rebuilds the connectors grid only when isConnectorsChanged reports a difference. After
     * resizing, row i is overwritten with connector i, so the grid ends in metadata order.
     * Example: 3 connectors and 5 rows gives 2 trailing rows removed and the first 3 overwritten.
     */
    private void resetConnectors(DynamicObject flow) {
        DataFlow meta = (DataFlow) ResourceUtil.getResource(flow.getLong("id"));
        List<ConnectorInfo> connectors = meta.getConnectors();
        DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("connectors");
        if (isConnectorsChanged(connectors, entries)) {
            adjustCollectionSize(entries, connectors.size());
            for (int i = 0; i < connectors.size(); i++) {
                ConnectorInfo item = connectors.get(i);
                DynamicObject row = entries.get(i);
                row.set("connector_type", item.getType());
                row.set("connector_number", item.getNumber());
                row.set("connector_name", item.getName());
            }
            // Sets the collection back on the entity and refreshes the control so the client shows
            // the rebuilt rows.
            getModel().getDataEntity(true).set("connectors", entries);
            getView().updateView("connectors");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Both keys go through checkEnable, which may cancel the operation and ask to disable
        // first.
        if ("modify".equals(operationKey) || "save".equals(operationKey)) {
            checkEnable(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("modify".equals(operateKey)) {
            getView().setStatus(OperationStatus.EDIT);
        } else if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //保存后，关闭当前页面，返回值给父页面
            long trigger_id = D.l(getModel().getValue("id"));
            Map<String, Object> map = new HashMap<>();
            // The record's fields are returned only when D.x of the idGuide parameter is true;
            // otherwise the parent receives an empty map.
            if (D.x(this.getView().getFormShowParameter().getCustomParam("idGuide"))) {
                map.put("id", trigger_id);
                map.put("number", getModel().getValue("number"));
                map.put("name", getModel().getValue("name"));
                map.put("modifytime", D.t(getModel().getValue("modifytime")));
                map.put("createtime", D.t(getModel().getValue("createtime")));
                map.put("creator", getModel().getValue("creator"));
                map.put("modifier", getModel().getValue("modifier"));
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the operation cancelled by checkEnable.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if ("disable_trigger".equals(evt.getCallBackId())) {
            // Disable runs before modify; modify passes checkEnable again, so if the stored enable
            // flag is still 1 the confirm appears again.
            getView().invokeOperation("disable");
            getView().invokeOperation("modify");
        }
    }

    /**
     * Reads the stored enable flag rather than the form value, and only for saved records (id >
     * 0); new records are never blocked. When enable is 1 the operation is cancelled and a Yes/No
     * confirm with callback id disable_trigger is shown. Its text depends on the form's show
     * status: VIEW gets the modify wording, any other status gets the save wording.
     */
    private void checkEnable(BeforeDoOperationEventArgs args) {
        long trigger_id = D.l(getModel().getValue("id"));
        if (trigger_id > 0) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(trigger_id, "iscx_data_flow_trigger", "enable");
            if (trigger.getInt("enable") == 1) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
                String tips = OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()) ? ResManager
                        .loadKDString("启动方案禁用后才能修改，是否禁用？",
                                "DataFlowTriggerFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0])
                        : ResManager.loadKDString("启动方案禁用后才能保存，是否禁用？",
                                "DataFlowTriggerFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]);
                getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    /**
     * Indexes grid rows by connector_number, then removes one row per metadata connector. A
     * missing number, a different type or a different name means changed, and rows left over mean
     * the grid has extras. Example: metadata A,B with grid A,B,C leaves C, so the result is true.
     * Order is not compared, and rows with duplicate numbers collapse to the last one.
     */
    private boolean isConnectorsChanged(List<ConnectorInfo> connectors, DynamicObjectCollection entries) {
        Map<String, DynamicObject> mapping = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            mapping.put(row.getString("connector_number"), row);
        }
        for (ConnectorInfo item : connectors) {
            DynamicObject row = mapping.remove(item.getNumber());
            if (row == null) {
                return true;
            }
            if (!item.getType().equals(row.get("connector_type"))) {
                return true;
            }
            if (!item.getName().equals(row.get("connector_name"))) {
                return true;
            }
        }
        return !mapping.isEmpty();
    }

    /**
     * For data-pulling event models, mirrors the params struct into the grid: field name to
     * param_number, label to param_name, type string to param_type, and only when isParamsChanged
     * says so. Other models get the grid cleared, and it is written back only if it held rows.
     */
    private void resetParams(DynamicObject event) {
        AbstractEventModel meta = (AbstractEventModel) ResourceUtil.getResource(event.getLong("id"));
        DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("params");
        if (meta.isDataPulling()) {
            StructSchema schema = meta.getParams().getDataType();
            if (isParamsChanged(schema, entries)) {
                adjustCollectionSize(entries, schema.fieldCount());
                for (int i = 0; i < schema.fieldCount(); i++) {
                    DynamicObject row = entries.get(i);
                    Field field = schema.getField(i);
                    row.set("param_number", field.getName());
                    row.set("param_name", field.getLabel());
                    row.set("param_type", field.getType()
                            .toString());
                }
                getModel().getDataEntity(true).set("params", entries);
                getView().updateView("params");
            }
        } else {
            if (!entries.isEmpty()) {
                entries.clear();
                getModel().getDataEntity(true).set("params", entries);
                getView().updateView("params");
            }
        }
    }

    /**
     * Appends new rows or drops rows from the end until the count matches, keeping leading rows
     * for the caller to overwrite; a size of 0 empties the collection.
     */
    private void adjustCollectionSize(DynamicObjectCollection entries, int size) {
        while (entries.size() < size) {
            entries.addNew();
        }
        while (entries.size() > size) {
            entries.remove(entries.size() - 1);
        }
    }

    /**
     * Same check as isConnectorsChanged, keyed on param_number and comparing label and type string
     * by field index order.
     */
    private boolean isParamsChanged(StructSchema schema, DynamicObjectCollection entries) {
        Map<String, DynamicObject> mapping = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            mapping.put(row.getString("param_number"), row);
        }
        for (int i = 0; i < schema.fieldCount(); i++) {
            Field field = schema.getField(i);
            DynamicObject row = mapping.remove(field.getName());
            if (row == null) {
                return true;
            }
            if (!field.getLabel().equals(row.get("param_name"))) {
                return true;
            }
            if (!field.getType().toString().equals(row.get("param_type"))) {
                return true;
            }
        }
        return !mapping.isEmpty();
    }

}
