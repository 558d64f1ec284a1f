/*
 * Base form plugin for editing one resource. beforeBindData reads custom parameters to choose
 * among import, new, copy, history, read-only view, in-place update and extension, loads the
 * runtime record from iscx_resource_rtm, and passes merged details to the subclass's
 * bindResourceDetails with the matching EditorMode. After a successful save operation it collects
 * details back through collectResourceDetails, then creates, updates or extends the resource via
 * ResourceEditorUtil and returns the id to the parent view. Subclasses supply the resource type
 * and can enable a guard that cancels modify and saveDiagram while enabled triggers reference the
 * resource.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.formplugin.catalog.CatalogF7SelectListener;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public abstract class AbstractResourceEditorFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The catalog F7 selector is filtered by this editor's resource type; forms without a
        // catalog control skip this.
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this, getResourceType());
        BasedataEdit f7 = getView().getControl("catalog");
        if (f7 != null) {
            f7.addBeforeF7SelectListener(listener);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        // catalog_select is the catalog selector's callback; a null return leaves the catalog
        // field unchanged.
        if ("catalog_select".equals(action)) {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) e.getReturnData();
            if (data != null) {
                getModel().setValue("catalog", data.get("id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An import opens in new mode with details taken directly from the importMeta_details
        // custom parameter, without any id lookup.
        if (D.x(getView().getFormShowParameter().getCustomParams().get("IsByImport_addNew"))) {
            Object importMeta_details = getView().getFormShowParameter().getCustomParams().get("importMeta_details");
            getView().setStatus(OperationStatus.ADDNEW);
            getModel().setValue("catalog", getResourceCatalog());
            bindResourceDetails((Map<String, Object>) importMeta_details, EditorMode.NEW);
            return;
        }
        // Id 0 means neither the id custom parameter nor the df_res_id page cache holds a
        // resource, so empty details are bound for a new one.
        long id = getResourceId();
        if (id == 0) {
            getView().setStatus(OperationStatus.ADDNEW);
            getModel().setValue("catalog", getResourceCatalog());
            bindResourceDetails(Collections.<String, Object>emptyMap(), EditorMode.NEW);
        } else {
            // Header fields are copied from the runtime record in every existing-resource case,
            // including history, before the details are bound.
            boolean isCopy = isCopy();
            DynamicObject res = getRuntimeResource(id, isCopy);
            getModel().setValue("number", res.get("number"));
            getModel().setValue("name", res.get("name"));
            getModel().setValue("catalog", res.get("catalog"));
            getModel().setValue("remark", res.get("remark"));

            if (isCopy) {
                bindResourceInCopyAddMode(res);
            } else if (isHistory()) {
                // History views bind the details passed in the details custom parameter instead of
                // the record's merged details.
                bindResourceDetails(getView().getFormShowParameter().<Map<String, Object>>getCustomParam("details"), EditorMode.VIEW);
            } else {
                bindResourceInViewOrEditMode(res);
            }

        }
    }

    private void bindResourceInCopyAddMode(DynamicObject res) {
        getView().setStatus(OperationStatus.ADDNEW);
        // 复制时清空id，原id记为referId
        long referId = D.l(getView().getFormShowParameter().getCustomParam("id"));
        // With id cleared, getResourceId falls back to the page cache (0 when absent), so a later
        // save takes the create path; cacheFormShowParameter keeps the changed parameters for
        // later requests.
        getView().getFormShowParameter().setCustomParam("id", 0);
        getView().getFormShowParameter().setCustomParam("referId", referId);
        getView().cacheFormShowParameter();
        bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.NEW);
    }

    /**
     * For a copy this returns an unsaved clone with a new number and name instead of the loaded
     * record.
     */
    private DynamicObject getRuntimeResource(long id, boolean isCopy) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
        if (isCopy) {
            res = cloneRes(res);
        }
        return res;
    }

    private void bindResourceInViewOrEditMode(DynamicObject res) {
        boolean readOnly = isReadOnly();
        if(readOnly) {
            getView().setStatus(OperationStatus.VIEW);
            getView().cacheFormShowParameter();
        } else {
            getView().setStatus(OperationStatus.EDIT);
            getView().cacheFormShowParameter();
        }
        if (readOnly) {
            bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.VIEW);
        } else if (ResourceEditorUtil.isUpdatable(res)) {
            lockModel();
            bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.UPDATE);
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{"name", "remark"});
            bindResourceDetails(ResourceUtil.getMergedDetails(res), EditorMode.EXTENDS);
        }
    }

    /**
     * Builds a new iscx_resource_rtm object and copies every property except id; number gets the
     * suffix (copy) and name goes through the localized copy pattern, e.g. number ABC becomes
     * ABC(copy).
     */
    private DynamicObject cloneRes(DynamicObject res) {
        DynamicObject copyOne = BusinessDataServiceHelper.newDynamicObject("iscx_resource_rtm");
        DataEntityPropertyCollection properties = res.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equals(propertyName)) {
                // 副本不复制id
            } else if ("number".equals(propertyName)) {
                copyOne.set("number", res.get("number") + "(copy)");
            } else if ("name".equals(propertyName)) {
                copyOne.set("name", String.format(ResManager.loadKDString("%s（复制）", "AbstractResourceEditorFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]), res.get("name")));
            } else {
                copyOne.set(propertyName, res.get(propertyName));
            }
        }
        return copyOne;
    }

    public boolean isHistory() {
        return D.x(getView().getFormShowParameter().getCustomParam("isHistory"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("name".equals(e.getProperty().getName())) {
            // Resources whose type starts with DataModel. get no number from their name here;
            // other types derive one on each name change.
            if (!getResourceType().startsWith("DataModel.")) {
                generateNumber();
            }
        }
    }

    /**
     * Fills number only when it is empty, so a typed or loaded number is kept. The number is the
     * Hash.mur32 result of the name; a leading digit is shifted into G to P and prepended, e.g. a
     * hash 3ab… becomes J3ab…, so the number starts with a letter.
     */
    protected void generateNumber() {
        IDataModel m = getModel();
        if (D.s(m.getValue("number")) == null) {
            String number = Hash.mur32(new Object[]{m.getValue("name")});
            char c = number.charAt(0);
            if (c >= '0' && c <= '9') {
                number = (char) (c + 'G' - '0') + number;
            }
            m.setValue("number", number);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // The resource is written only after the platform save operation succeeds; isAutoClosed
        // then decides whether the editor closes.
        if ("save".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                save();
                if(isAutoClosed()) {
                    getView().close();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only when a subclass enables the trigger check are modify and saveDiagram cancelled, and
        // only while at least one enabled trigger references this resource; the confirm offers to
        // open those triggers.
        if (isUsedInTrigger()
                && ("modify".equalsIgnoreCase(operationKey) || "saveDiagram".equalsIgnoreCase(operationKey))
                && ifAllTriggerDisabled() == false) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save");
            getView().showConfirm(ResManager.loadKDString("当前资源存在启用的启动方案，无法修改与保存，是否前往启动方案列表界面禁用？", "AbstractResourceEditorFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // On Yes the enabled triggers are queried again and the trigger list opens filtered to
        // their ids.
        if (evt.getResult() != MessageBoxResult.Yes) return;
        if ("save".equals(evt.getCallBackId())) {
            DynamicObject[] allTriggers = getAllEnabledTriggers();
            List<Long> ids = new ArrayList<Long>(allTriggers.length);
            for (DynamicObject allTrigger : allTriggers) {
                ids.add(allTrigger.getLong("id"));
            }
            FormOpener.showList(this, "iscx_data_flow_trigger", new QFilter("id", "in", ids));
        }
    }

    private boolean ifAllTriggerDisabled() {
        DynamicObject[] objects = getAllEnabledTriggers();
        if (objects.length == 0) {
            return true;
        }
        return false;
    }

    private DynamicObject[] getAllEnabledTriggers() {
        // Matches triggers whose subclass-named field equals this resource id and whose enable
        // flag is 1; only id is loaded.
        QFilter qFilter = new QFilter(getUsedField(), "=", getResourceId());
        qFilter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.load("iscx_data_flow_trigger", "id", new QFilter[]{qFilter});
    }

    /**
     * False by default, which turns the trigger guard off; a subclass returning true also needs
     * getUsedField, since that names the field the trigger query uses.
     */
    protected boolean isUsedInTrigger() {
        // 是否启用了开关
        return false;
    }

    protected String getUsedField() {
        // 返回启动方案上该资源对应的字段名称
        return null;
    }

    /**
     * True by default, so the editor closes after a successful save.
     */
    protected boolean isAutoClosed() {
        return true;
    }

    /**
     * The saved id is returned to the parent as a map under the key id.
     */
    protected long save() {
        long id = saveResource();
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        getView().returnDataToParent(result);
        return id;
    }

    /**
     * Id 0 creates a resource of this form's type; any other id is modified in place or through an
     * extension.
     */
    private long saveResource() {
        long id = getResourceId();
        if (id == 0) {
            return createResource();
        } else {
            modifyResource();
            return id;
        }
    }
    protected boolean isCopy() {
        return D.x(getView().getFormShowParameter().getCustomParam("is_copy"));
    }
    /**
     * Loads the iscx_resource record, not the runtime view, and applies the same isUpdatable test
     * used when binding to choose update or extension.
     */
    private void modifyResource() {
        long id = getResourceId();
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
        if (ResourceEditorUtil.isUpdatable(res)) {
            updateResource(res);
        } else {
            extendsResource(res);
        }
    }

    /**
     * An extension merges the edited details with the originals parsed from details_tag; if the
     * extension record is not extensible here, saving fails and names the environment in
     * ext_tenant.
     */
    private void extendsResource(DynamicObject res) {
        DynamicObject ext = BusinessDataServiceHelper.loadSingle(res.get("id"), "iscx_resource_ext");
        if (ResourceEditorUtil.isExtensible(ext)) {
            Map<String, Object> details = collectResourceDetails();
            Map<String, Object> originalDetails = (Map<String, Object>) Json.toObject((String) res.get("details_tag"));
            ResourceEditorUtil.extendsResource(ext, details, originalDetails);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("资源是在环境（%s）中扩展的，在当前环境不允许修改/扩展。", "AbstractResourceEditorFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), ext.get("ext_tenant")));
        }
    }

    private void updateResource(DynamicObject obj) {
        IDataModel m = getModel();
        String number = D.s(m.getValue("number"));
        String name = D.s(m.getValue("name"));
        String remark = D.s(m.getValue("remark"));
        DynamicObject catalog = (DynamicObject) m.getValue("catalog");
        Map<String, Object> details = collectResourceDetails();
        ResourceEditorUtil.updateResource(obj, number, name, remark, catalog, details);
    }

    private long createResource() {
        IDataModel m = getModel();
        String number = D.s(m.getValue("number"));
        String name = D.s(m.getValue("name"));
        String remark = D.s(m.getValue("remark"));
        String type = getResourceType();
        DynamicObject catalog = (DynamicObject) m.getValue("catalog");
        Map<String, Object> details = collectResourceDetails();
        return ResourceEditorUtil.createResource(type, number, name, remark, catalog, details);
    }

    /**
     * A positive id custom parameter wins; otherwise the df_res_id page cache is used, and 0 means
     * a new resource.
     */
    protected long getResourceId() {
        long idFromParentView = D.l(getView().getFormShowParameter().getCustomParam("id"));
        if (idFromParentView > 0) {
            return idFromParentView;
        }
        return D.l(getView().getPageCache().get("df_res_id"));
    }

    /**
     * Returns the passed-in catalog only if its type is among the catalog types allowed for this
     * resource type's menu; a missing parameter or a disallowed type gives 0.
     */
    protected Object getResourceCatalog() {
        long catalogId = D.l(getView().getFormShowParameter().getCustomParam("catalog"));
        if (catalogId == 0) {
            return catalogId;
        }
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog", "type");
        CatalogType[] catalogType = MenuResourceTypeUtil.getMenuForCatalogType(getResourceType(), null);
        for (CatalogType t : catalogType) {
            if (t.name().equals(catalog.getString("type"))) {
                return catalogId;
            }
        }
        return 0L;
    }

    protected final boolean isReadOnly() {
        return D.x(getView().getFormShowParameter().getCustomParam("readOnly"));
    }

    /**
     * Hook called before binding an updatable resource for editing; it does nothing by default.
     */
    protected void lockModel() {
    }

    protected abstract String getResourceType();

    protected abstract void bindResourceDetails(Map<String, Object> details, EditorMode mode);

    protected abstract Map<String, Object> collectResourceDetails();
}
