/*
 * Helper for forms that edit and pick integration resources (iscx_resource records). Its selector
 * methods register listeners on basedata F7 fields. A click on such a field cancels the default
 * list and opens the iscx_res_select dialog, tagged with the field name. closedResourceSelector
 * later writes the chosen id back into that same field. The editor methods load a resource's type,
 * choose a caption and read-only/extend flags from copy state and tenant ownership, then open the
 * type's new or edit form. Other methods create, update or extend resources after a per-scope
 * number uniqueness check, convert entry rows and references to and from maps, and turn a
 * catalog's slash-separated long_number into display names or ids.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 资源辅助工具类
 */
public class ResourceEditorUtil {
    /**
     * Action id used both when the selector dialog is opened and when closedResourceSelector
     * matches the close event; the two uses must stay equal or selections are dropped.
     */
    public static final String RESOURCE_SELECT_CLOSED_KEY = "resource_select_closed_key";

    //资源F7选择前打开资源选择页面
    private static final class IscxBeforeF7SelectListener implements BeforeF7SelectListener {
        /**
         * Owning plugin; its view supplies the form id for metadata lookups at construction and on
         * every click.
         */
        private final AbstractFormPlugin form;
        /**
         * Extra filter maps appended after the field's own metadata filter; stays null when built
         * through the fields-only constructor.
         */
        private List<Map<String, Object>> customeFilters;
        /**
         * Extra dialog parameters merged last, so any entry keyed "filters" or "customData"
         * replaces the computed one.
         */
        private Map<String, Object> customeParams;

        /**
         * Checks every field before any listener is bound: each must be a basedata property whose
         * base entity is iscx_resource, otherwise an IscBizException naming the form and field is
         * thrown, so a misconfigured form fails at bind time rather than on first click.
         */
        private IscxBeforeF7SelectListener(AbstractFormPlugin form, String... fields) {
            this.form = form;
            String formId = form.getView().getFormShowParameter().getFormId();
            for (String field : fields) {
                DynamicProperty property = EntityMetadataCache.getDataEntityType(formId).getProperty(field);
                // The instanceof test also rejects a null property, i.e. a field name absent from
                // the form's metadata, with the same message.
                if (!(property instanceof BasedataProp)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("元数据【%1$s】的【%2$s】字段必须是基础资料类型并且类型是（iscx_resource）",
                            "ResourceEditorUtil_21", "isc-iscx-platform-formplugin"), formId, field));
                }
                BasedataProp basedataProp = (BasedataProp) property;
                String baseEntityId = basedataProp.getBaseEntityId();
                if (!"iscx_resource".equals(baseEntityId)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("元数据【%1$s】的【%2$s】字段必须是基础资料类型并且类型是（iscx_resource）",
                            "ResourceEditorUtil_21", "isc-iscx-platform-formplugin"), formId, field));
                }
            }
        }

        /**
         * Chains to the validating constructor first, so filters are stored only for fields that
         * passed the check.
         */
        private IscxBeforeF7SelectListener(AbstractFormPlugin form, List<Map<String, Object>> filters, String... fields) {
            this(form, fields);
            customeFilters = filters;
        }

        private IscxBeforeF7SelectListener(AbstractFormPlugin form, List<Map<String, Object>> filters, Map<String, Object> params, String... fields) {
            this(form, fields);
            customeFilters = filters;
            customeParams = params;
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            // Only a click-triggered F7 is intercepted; other triggers are not cancelled and keep
            // the platform's default behaviour.
            if (((BasedataEdit) e.getSource()).isF7Click()) {
                // Cancelling suppresses the default basedata list so that only the resource
                // selection dialog opens.
                e.setCancel(true);
                String formId = form.getView().getFormShowParameter().getFormId();
                // The property name is sent as customData and comes back in the dialog's return
                // data, which is how closedResourceSelector knows which field to set; this lets
                // one listener serve several fields.
                String prop = e.getProperty().getName();

                List<Map<String, Object>> filters = buildFilters(formId, prop);

                Map<String, Object> params = new HashMap<String, Object>(1);
                params.put("filters", filters);
                params.put("customData", prop);
                // Applied after the two puts above, so custom params can override them.
                if (customeParams != null) {
                    params.putAll(customeParams);
                }
                // The dialog closes with RESOURCE_SELECT_CLOSED_KEY, so the calling plugin must
                // forward its closed callback to closedResourceSelector for the choice to take
                // effect.
                FormOpener.showForm(form, "iscx_res_select",
                        ResManager.loadKDString("资源选择", "ResourceEditorUtil_3", "isc-iscx-platform-formplugin"),
                        params, RESOURCE_SELECT_CLOSED_KEY);
            }
        }

        /**
         * The first map is always built from the field's configured basedata filter, evaluated
         * against the iscx_resource entity; custom filters follow in their given order.
         */
        private List<Map<String, Object>> buildFilters(String formId, String prop) {
            FilterCondition filterCondition = EntityMetadataCache.getBaseDataFieldFilterMeta(formId, prop);
            FilterBuilder filterBuilder = new FilterBuilder
                    (EntityMetadataCache.getDataEntityType("iscx_resource"), filterCondition);
            // buildFilter has to run before getQFilter, which reads the filter this step produces.
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();

            List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("property", qFilter.getProperty());
            f.put("cp", qFilter.getCP());
            f.put("value", qFilter.getValue());

            filters.add(f);

            // A null or empty custom list leaves only the metadata-derived filter.
            if (customeFilters != null && !customeFilters.isEmpty()) {
                filters.addAll(customeFilters);
            }

            return filters;
        }
    }

    //资源详情
    private static final class BeforeF7ViewDetailEventConsumer implements Consumer<BeforeF7ViewDetailEvent> {
        /**
         * Plugin whose type decides which viewer opens and which acts as parent of the opened
         * form.
         */
        private final AbstractFormPlugin form;

        private BeforeF7ViewDetailEventConsumer(AbstractFormPlugin form) {
            this.form = form;
        }

        /**
         * Cancels the default detail view and opens the resource by its pk: plugins derived from
         * AbstractResourceEditorFormPlugin go through openResourceViewer (the type's new form with
         * an inherited readOnly flag), all others through openResourceViewer1 (the type's edit
         * form, always read-only).
         */
        @Override
        public void accept(BeforeF7ViewDetailEvent e) {
            //取消系统默认行为
            e.setCancel(true);
            if (form instanceof AbstractResourceEditorFormPlugin) {
                openResourceViewer(D.l(e.getPkId()), form);
            } else {
                openResourceViewer1(D.l(e.getPkId()), form);
            }
        }
    }
    /**
     * 查看指定F7框中关联资源的详情。
     *
     * @param form
     *            当前表单插件
     * @param fields
     *            资源F7所在字段名。
     */
    public static void bindResourceDetailsViewer(AbstractFormPlugin form, String... fields) {
        // The consumer holds only the form, so one instance is shared by every listed field.
        Consumer<BeforeF7ViewDetailEvent> listener
                = new BeforeF7ViewDetailEventConsumer(form);
        for (String field : fields) {
            BasedataEdit f7 = form.getView().getControl(field);
            f7.addBeforeF7ViewDetailListener(listener);
        }
    }

    /**
     * 为指定的字段添加资源F7选择功能。
     *
     * @param form
     *            当前表单插件
     * @param fields
     *            资源F7所在字段名。
     */
    public static void bindResourceSelector(AbstractFormPlugin form, String... fields) {
        // The constructor validates all fields before the loop runs, so one invalid field leaves
        // none of them bound.
        BeforeF7SelectListener listener
                = new IscxBeforeF7SelectListener(form, fields);

        for (String field : fields) {
            BasedataEdit f7 = form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * 为指定的字段添加资源F7选择功能，并增加额外的基础过滤配置。
     *
     * @param form
     *            当前表单插件
     * @param filters
     *            资源F7选择的基础过滤条件。
     * @param fields
     *            资源F7所在字段名。
     */
    public static void bindResourceSelector(AbstractFormPlugin form, List<Map<String, Object>> filters, String... fields) {
        // The same filter list is shared by every field bound here.
        BeforeF7SelectListener listener
                = new IscxBeforeF7SelectListener(form, filters, fields);

        for (String field : fields) {
            BasedataEdit f7 = form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * Same as the filter overload, plus params merged into the dialog's show parameters after the
     * computed ones.
     */
    public static void bindResourceSelector(AbstractFormPlugin form, List<Map<String, Object>> filters, Map<String, Object> params, String... fields) {
        BeforeF7SelectListener listener
                = new IscxBeforeF7SelectListener(form, filters, params, fields);

        for (String field : fields) {
            BasedataEdit f7 = form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }


    /**
     * 关闭资源选择页面之后的动作。
     *
     * @param form
     *            当前表单插件
     * @param evt
     *            窗体关闭事件
     */
    public static void closedResourceSelector(AbstractFormPlugin form, ClosedCallBackEvent evt) {
        // Events with any other action id are ignored, so this can be called unconditionally from
        // a plugin's closed callback.
        if (RESOURCE_SELECT_CLOSED_KEY.equals(evt.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            // Null return data, as when the dialog is closed without a choice, leaves the field
            // unchanged.
            if (returnData != null) {
                // customData carries the field name the listener sent; the chosen id is assigned
                // to that field of the model.
                form.getView().getModel().setValue(D.s(returnData.get("customData")), returnData.get("id"));
            }
        }
    }

    /**
     * 打开资源编辑界面。
     * @param id
     *          资源ID
     * @param form
     *          当前表单插件
     */
    public static void openResourceEditor(long id, AbstractFormPlugin form, String callBack) {
        // Plain edit: never a copy, so the prefix is decided by ownership and type.
        openResourceEditor(id, form, false, callBack);
    }

    /**
     * 打开资源编辑界面，isCopy为true时复制一份。
     * @param id
     *          资源ID
     * @param form
     *          当前表单插件
     */
    public static void openResourceEditor(long id, AbstractFormPlugin form, boolean isCopy, String callBack) {
        // Only type, dev_tenant and name are loaded; the result is used without a null check, so
        // the id must exist.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id,
                "iscx_resource", "type,dev_tenant,name");

        //界面标签前缀
        ResourceType type = ResourceType.get(res.getString("type.id"));
        CaptionPrefix prefix = makeCaptionPrefix(isCopy, res, type);
        // For example, an own-tenant resource of a type named "Flow" gets the Update label
        // followed by " - Flow".
        String caption =  prefix.label() + " - " + type.getName();

        //准备打开界面
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("is_copy", isCopy);
        //参数readOnly 为true时不可编辑 为画布时决定保存 没有编辑页面的使用数据配置页面参数
        params.put("readOnly", prefix == CaptionPrefix.View);
        params.put("isExtensible", prefix == CaptionPrefix.Extend);
        // Copying opens the type's new form, every other case its edit form.
        String formId = isCopy ? type.getNewFormId() : type.getEditFormId();
        // Forms whose id contains "flow_diagram" open as a tab with the resource name appended to
        // the caption; the rest open through showForm.
        if(formId.contains("flow_diagram")){
            caption =  caption + " : " + res.getString("name");
            FormOpener.showTabForm(form, formId, caption, params, callBack);
        }else{
            FormOpener.showForm(form, formId, caption, params, callBack);
        }
    }

    /**
     * Precedence is Copy, then Update, then Extend, then View. Example: a resource whose
     * dev_tenant differs from the current tenant, whose type is not extensible and which is not
     * being copied gets View, so the editor opens with readOnly true.
     */
    private static CaptionPrefix makeCaptionPrefix(boolean isCopy, DynamicObject res, ResourceType type) {
        if(isCopy) {
            return CaptionPrefix.Copy;
        }

        boolean updatable = isUpdatable(res);
        if(updatable) {
            return CaptionPrefix.Update;
        }

        if(type.isExtensible()) {
            return CaptionPrefix.Extend;
        }

        return CaptionPrefix.View;
    }


    /**
     * 打开资源编辑界面。
     * @param id
     *          资源ID
     * @param form
     *          当前表单插件
     */
    public static void openResourceEditor2(long id, AbstractFormPlugin form) {
        // Always opens the type's new form with openResourceEditor2 set, and takes readOnly from
        // the calling form's own custom parameter instead of from ownership.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id,
                "iscx_resource", "type,dev_tenant,name");

        ResourceType type = ResourceType.get(res.getString("type.id"));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("openResourceEditor2", Boolean.TRUE);
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        params.put("readOnly", readOnly);

        boolean updatable = isUpdatable(res);
        // View when readOnly, otherwise Update for the developing tenant and Extend for others;
        // unlike makeCaptionPrefix, type.isExtensible is not consulted here.
        String caption = (readOnly ? CaptionPrefix.View.label()
                : updatable ? CaptionPrefix.Update.label() : CaptionPrefix.Extend.label())
                + " - " + type.getName();
        String formId = type.getNewFormId();

        // The "refresh_list" callback id is fixed for this path.
        FormOpener.showForm(form, formId, caption, params, "refresh_list");
    }

    /**
     * Writes id, openResourceEditor2 and readOnly into the caller's params map, so that map is
     * changed and same-named keys are replaced; the form opens with a null caption.
     */
    public static void openResourceEditorByImport(long id, AbstractFormPlugin form, Map<String, Object> params, String callback) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id,
                "iscx_resource", "type,dev_tenant,name");

        ResourceType type = ResourceType.get(res.getString("type.id"));
        String formId = type.getNewFormId();

        params.put("id", id);
        params.put("openResourceEditor2", Boolean.TRUE);
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        params.put("readOnly", readOnly);

        FormOpener.showForm(form, formId, null, params, callback);
    }

    /**
     * Kept as a separate entry point; it currently delegates to openResourceEditor2.
     */
    public static void openResourceViewer(long id, AbstractFormPlugin form) {
        openResourceEditor2(id, form);
    }

    /**
     * Opens the type's edit form forced read-only, with caption "typeName-resourceName" and the
     * "refresh_list" callback.
     */
    public static void openResourceViewer1(long id, AbstractFormPlugin form) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id,
                "iscx_resource", "type,dev_tenant,name");
        ResourceType type = ResourceType.get(res.getString("type.id"));
        String caption = type.getName() + "-" + res.get("name");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("readOnly", Boolean.TRUE);
        FormOpener.showForm(form, type.getEditFormId(), caption, params, "refresh_list");
    }


    /**
     * 根据Map结构的引用信息构造资源实体对象。
     *
     * @param ref
     * 		资源的引用信息。
     * @return
     * 		返回资源实体对象，如果ref为空则返回null。
     */
    public static DynamicObject fromMap(Map<String, Object> ref) {
        // A null or empty map returns null without any query.
        if(ref == null || ref.isEmpty()) {
            return null;
        }

        Long id = D.l(ref.get("id"));
        // "type" holds the entity name, as toMap writes it, so fromMap(toMap(x)) reloads the same
        // record with id, number, name and type fields.
        String entity = D.s(ref.get("type"));
        return BusinessDataServiceHelper.loadSingle(id, entity, "id,number,name,type.id,type.number,type.name");
    }

    /**
     * 根据实体对象构造生成Map结构的引用信息。
     *
     * @param f7
     * 		资源的实体对象。
     * @return
     * 		资源的引用信息对象（Map格式），如果f7为空则返回null。
     */
    public static Map<String, Object> toMap(DynamicObject f7) {
        if(f7 == null) {
            return null;
        }

        String entity = f7.getDataEntityType().getName();

        // Only iscx_resource objects become references; any other entity raises KDBizException
        // naming it.
        if("iscx_resource".equals(entity)) {
            Map<String, Object> ref = new HashMap<String, Object>(8);
            // "$ref" set to true marks the map as a reference, not full data.
            ref.put("$ref", Boolean.TRUE);
            ref.put("type", entity);
            ref.put("id", f7.get("id"));
            ref.put("number", f7.get("number"));
            ref.put("name", f7.getString("name"));
            return ref;
        }

        throw new KDBizException(String.format(
                ResManager.loadKDString("不允许引用基础资料类型（%s）。", "ResourceEditorUtil_22", "isc-iscx-platform-formplugin"), entity));
    }

    /**
     * 根据Resource构造生成Map结构的引用信息。
     *
     * @param res	资源
     * @return	资源的引用信息对象（Map格式），如果res为空则返回null。
     */
    public static Map<String, Object> toMap(Resource res) {
        // Produces the same map shape as the DynamicObject overload, with type fixed to
        // iscx_resource.
        if(res == null) {
            return null;
        }

        Map<String, Object> ref = new HashMap<String, Object>(8);
        ref.put("$ref", Boolean.TRUE);
        ref.put("type", "iscx_resource");
        ref.put("id", res.getId());
        ref.put("number", res.getNumber());
        ref.put("name", res.getName());
        return ref;
    }

    /**
     * 判断是否可以修改资源。
     *
     * @param res	资源实体对象
     * @return		如果可修改则返回true，否则返回false
     */
    public static boolean isUpdatable(DynamicObject res) {
        // Objects.equals compares the request's tenant id with dev_tenant, so type and value must
        // both match for the resource to count as updatable.
        return Objects.equals(RequestContext.get().getTenantId(), res.get("dev_tenant"));
    }

    /**
     * 判断是否可以扩展资源。
     *
     * @param ext	扩展数据实体对象
     * @return		如果可扩展资源则返回true，否则返回false
     */
    public static boolean isExtensible(DynamicObject ext) {
        // A null ext_tenant means no tenant has extended the record yet, so anyone may; otherwise
        // only the tenant stored by extendsResource may.
        String ext_tenant = D.s(ext.get("ext_tenant"));
        if(ext_tenant == null) {
            return true;
        }
        return Objects.equals(
                RequestContext.get().getTenantId(), ext_tenant);
    }

    /**
     * 将多实体节点内容转换为Map列表。
     *
     * @param entries 实体对象格式的多实体节点内容
     *
     * @return 返回Map列表对象。
     */
    public static List<Map<String, Object>> toList(DynamicObjectCollection entries) {
        // One map per row, in collection order.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(entries.size());
        for (DynamicObject entry : entries) {
            Map<String, Object> map = new HashMap<String, Object>();
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            // Every property of the row type is copied, including the id.
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                Object value = entry.get(propertyName);
                // Nested objects become reference maps through toMap, which throws for entities
                // other than iscx_resource.
                if(value instanceof DynamicObject) {
                    map.put(propertyName, toMap((DynamicObject) value));
                } else {
                    map.put(propertyName, value);
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 清空实体节点内容，并根据参数添加新的内容。
     *
     * @param entries 实体节点引用
     * @param dataList 多实体节点内容
     *
     * @return 返回传入的实体节点引用
     */
    public static DynamicObjectCollection toObjectCollection(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        // Clearing first makes this a full replace; a null or empty list leaves the collection
        // empty.
        entries.clear();
        if(!CollectionUtils.isEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                addEntryAndSetData(entries, data);
            }
        }
        return entries;
    }

    /**
     * 新增一行数据，并设置值。
     *
     * @param entries 实体节点引用
     * @param data 待设置的数据
     */
    private static void addEntryAndSetData(DynamicObjectCollection entries, Map<String, Object> data) {
        DynamicObject entry = entries.addNew();
        DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
            String key = dataEntry.getKey();
            Object value = dataEntry.getValue();
            // Map keys that match no row property are skipped without error.
            if(properties.containsKey(key)) {
                entry.set(key, value);
            }
        }
        // Only a row whose primary key still reads as zero after copying gets its id from
        // ID.genLongId(); an id supplied in data is kept.
        if(D.l(entry.getPkValue()) == 0L) {
            entry.set("id", ID.genLongId());
        }
    }

    public static long createResource(String type, String number, String name,
                                      String remark,  DynamicObject catalog, Map<String, Object> details) {
        // Thin wrapper that returns just the saved id.
        DynamicObject res = createResourceDynamic(type, number, name, remark, catalog, details);

        return res.getLong("id");
    }

    public static DynamicObject createResourceDynamic(String type, String number, String name,
                                                      String remark,  DynamicObject catalog, Map<String, Object> details) {
        // Resolves the scope first; catalog types other than Module, Solution and Common throw
        // here.
        DynamicObject scope = getScope(catalog);
        // The duplicate check runs before the object is built, so a clash throws before anything
        // is saved.
        uniqueCheck(type, number, scope);

        DynamicObject res = BusinessDataServiceHelper.newDynamicObject("iscx_resource");
        res.set("id", IDService.get().genLongId());
        // The type argument serves both as the iscx_resource_type key here and as ftype in the
        // uniqueness query.
        res.set("type", BusinessDataServiceHelper.loadSingle(type, "iscx_resource_type"));
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);

        // details must not be null here, because getInputModel reads it directly.
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));

        res.set("details_tag", Json.toString(details));
        // New resources start at version 1 and unextended; updateResource increments the version.
        res.set("version", 1);
        res.set("is_extended", Boolean.FALSE);
        // is_valid is true only when details is non-empty.
        res.set("is_valid", isValid(details));

        RequestContext ctx = RequestContext.get();
        // The creating tenant becomes dev_tenant, which isUpdatable later compares against.
        res.set("dev_tenant", ctx.getTenantId());
        res.set("creator_id", ctx.getCurrUserId());
        setResourceDepends(res, details);


        ConnectorUtil.save(res);

        return res;
    }

    /**
     * Overwrites details' input and output model keys with the provider resource's values, and
     * getInputModel and getOutputModel read these keys first.
     */
    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, DynamicObject data_provider) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(data_provider.get("id"), "iscx_resource", "input_data_model,output_data_model");
        details.put("input_data_model", res.get("input_data_model"));
        details.put("output_data_model", res.get("output_data_model"));
    }

    /**
     * A null scope arises when a Module catalog has no parent, and is reported as a deleted parent
     * catalog.
     */
    private static void uniqueCheck(String type, String number, DynamicObject scope) {
        if(scope == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。", "ResourceEditorUtil_23", "isc-iscx-platform-formplugin"), number));

        }

        // Any row with the same scope, number and type counts as a duplicate.
        String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Object> params = D.asList(scope.getLong("id"), number, type);
            List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
            // If the scalar result passes D.x, a KDBizException names the scope and the duplicate
            // number.
            if(D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。", "ResourceEditorUtil_24", "isc-iscx-platform-formplugin"),
                        scope.get("name"), number));
            }
        } finally {
            // Closed in finally so the connection is released whether the check passes or throws.
            DbUtil.close(cn);
        }
    }

    /**
     * Variant for updates: fid != excludeId skips the resource's own row, so keeping its current
     * number is not treated as a clash.
     */
    private static void uniqueCheck(String type, String number, long excludeId, DynamicObject scope) {
        if(scope == null) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("资源“%s”所属的上级分类被意外删除了。", "ResourceEditorUtil_23", "isc-iscx-platform-formplugin"), number));

        }

        String sql = "SELECT 1 FROM t_iscx_res_main WHERE fscope=? AND fnumber=? AND ftype=? AND fid != ?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Object> params = D.asList(scope.getLong("id"), number, type, excludeId);
            List<Integer> types = D.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
            if(D.x(DbUtil.executeScalar(cn, sql, params, types))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("在“%1$s”内已存在编码为（%2$s）的同类资源。", "ResourceEditorUtil_24", "isc-iscx-platform-formplugin"),
                        scope.get("name"), number));
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Module catalogs place resources in their parent's scope, while Solution and Common catalogs
     * are their own scope. Example: two Module catalogs under Solution S both resolve to S, so a
     * number must be unique per type across both.
     */
    private static DynamicObject getScope(DynamicObject catalog) {
        String catalogType = D.s(catalog.get("type"));
        //目录类型：Module-业务资源、Solution-业务方案、Common-公共资源。
        if("Module".equals(catalogType)) {
            return catalog.getDynamicObject("parent");
        }

        if("Solution".equals(catalogType)) {
            return catalog;
        }

        if("Common".equals(catalogType)) {
            return catalog;
        }

        throw new KDBizException(String.format(
                ResManager.loadKDString("目录（%1$s）的类别是“%2$s”，其下不可添加资源。", "ResourceEditorUtil_25", "isc-iscx-platform-formplugin"),
                catalog.get("name"), catalogType));
    }

    /**
     * Replaces, rather than merges, res_depends with one row per object returned by
     * ResourceUtil.getDepends(details), storing each in fbasedataid.
     */
    private static void setResourceDepends(DynamicObject res, Map<String, Object> details) {
        DynamicObjectCollection c = res.getDynamicObjectCollection("res_depends");
        c.clear();
        for (DynamicObject d : ResourceUtil.getDepends(details)) {
            DynamicObject obj = new DynamicObject(c.getDynamicObjectType());
            obj.set("fbasedataid", d);
            c.add(obj);
        }
    }

    private static boolean isValid(Map<String, Object> details) {
        return details != null && !details.isEmpty();
    }

    /**
     * ftype comes from the loaded type's number and the resource's own pk is excluded from the
     * check; dev_tenant and creator_id are left unchanged.
     */
    public static void updateResource(DynamicObject res, String number, String name,
                                      String remark, DynamicObject catalog, Map<String, Object> details) {
        DynamicObject scope = getScope(catalog);
        uniqueCheck(res.getString("type.number"), number, D.l(res.getPkValue()), scope);

        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("scope", scope);
        res.set("details_tag", Json.toString(details));
        res.set("is_valid", isValid(details));
        // Version increments from the stored value, e.g. 3 becomes 4.
        res.set("version", D.i(res.get("version")) + 1);
        res.set("input_data_model", getInputModel(details));
        res.set("output_data_model", getOutputModel(details));
        setResourceDepends(res, details);

        ConnectorUtil.save(res);
    }

    /**
     * Stores only the difference between details and originalDetails computed by
     * ResourceUtil.calcDiff. It claims the extension for the current tenant, which isExtensible
     * later checks, while dependencies come from the full details.
     */
    public static void extendsResource(DynamicObject ext, Map<String, Object> details,
                                       Map<String, Object> originalDetails) {
        Map<String, Object> extDetails = ResourceUtil.calcDiff(details, originalDetails);

        ext.set("extensions_tag", Json.toString(extDetails));
        RequestContext ctx = RequestContext.get();
        ext.set("ext_tenant", ctx.getTenantId());
        ext.set("is_extended", Boolean.TRUE);
        setResourceDepends(ext, details);

        ConnectorUtil.save(ext);
    }

    /**
     * Lookup order is the explicit output_data_model key, then the id under output, then the id
     * under data_model, else 0L. Example: details carrying only a data_model with an id yield that
     * same id here and in getInputModel.
     */
    private static Object getOutputModel(Map<String, Object> details) {
        Object id;
        id = details.get("output_data_model");
        if(id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "output", "id");
        if(id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if(id != null) {
            return D.l(id);
        }
        return 0L;
    }

    /**
     * Mirrors getOutputModel with the input keys, falling back to the same data_model id.
     */
    private static Object getInputModel(Map<String, Object> details) {
        Object id;
        id = details.get("input_data_model");
        if(id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "input", "id");
        if(id != null) {
            return D.l(id);
        }
        id = ResourceUtil.getValue(details, "data_model", "id");
        if(id != null) {
            return D.l(id);
        }
        return 0L;
    }

    /**
     * Rejects ids of zero or below; a missing resource or catalog gives an empty list, otherwise
     * the catalog's long_number is turned into display names.
     */
    public static List<String> getResourceCatalogPath(long id) {
        if(id <= 0) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("建议您最好传一个有效的资源id，您传id的是：%s", "ResourceEditorUtil_26", "isc-iscx-platform-formplugin"), id));
        }
        QFilter q = new QFilter("id", QCP.equals, id);
        DynamicObject resource = BusinessDataServiceHelper.loadSingle(
                "iscx_resource",
                "catalog",
                new QFilter[] {q});

        if(resource == null) {
            return new ArrayList<String>();
        }

        // catalog_id reads the foreign key of the catalog field loaded above.
        long catalogId = resource.getLong("catalog_id");

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                "iscx_catalog",
                "long_number,name",
                new QFilter[] {
                        new QFilter("id", QCP.equals, catalogId)
                });

        if(catalog == null) {
            return new ArrayList<String>();
        }

        return getCatalogPathByLongNumber(catalog.getString("long_number"));
    }

    /**
     * Splits long_number on "/" and loads one catalog per segment by its number, collecting ids as
     * strings in path order and skipping segments with no match.
     */
    public static List<String> getResourceCatalogIdsPath(long catalogId) {

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                "iscx_catalog",
                "long_number,name",
                new QFilter[] {
                        new QFilter("id", QCP.equals, catalogId)
                });

        if(catalog == null) {
            return new ArrayList<String>();
        }
        String[] long_numbers = catalog.getString("long_number").split("/");

        List<String> result = new ArrayList<String>();
        for (int i = 0; i < long_numbers.length; i++) {
            QFilter qFilter = new QFilter("number", QCP.equals, long_numbers[i]);
            catalog = BusinessDataServiceHelper.loadSingle(
                    "iscx_catalog",
                    new QFilter[] {qFilter});
            if (catalog != null) {
                result.add(catalog.getString("id"));
            }
        }
        return result;
    }

    /**
     * The first entry is the CatalogType label of the first segment after case normalisation; each
     * later entry is the name of the catalog whose long_number equals the path up to that segment,
     * or the localized "空" placeholder if none. Example: "solution/a/b" looks up "solution/a" and
     * then "solution/a/b".
     */
    public static List<String> getCatalogPathByLongNumber(String longNumber) {
        String[] long_numbers = longNumber.split("/");
        List<String> result = new ArrayList<String>();
        // Normalising the case lets "solution" and "SOLUTION" both match the Solution constant
        // name.
        String firstName = CatalogType.valueOf(toUpperCaseFirstChar(long_numbers[0])).label();
        result.add(firstName);

        String dynamicLongNumber = long_numbers[0];
        // The prefix grows by one segment per step, so each query targets one ancestor level.
        for (int i = 1; i < long_numbers.length; i++) {
            dynamicLongNumber += "/" + long_numbers[i];
            QFilter qFilter = new QFilter("long_number", QCP.equals, dynamicLongNumber);
            DynamicObject catalog = BusinessDataServiceHelper.loadSingle(
                    "iscx_catalog",
                    "name",
                    new QFilter[] {qFilter});

            if(catalog == null) {
                result.add(ResManager.loadKDString("空", "ResourceEditorUtil_20", "isc-iscx-platform-formplugin"));
            }else {
                result.add(catalog.getString("name"));
            }
        }

        return result;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "mODULE" becomes "Module";
     * null or empty input is returned unchanged.
     */
    public static String toUpperCaseFirstChar(String str) {
        if(str == null || str.isEmpty()) {
            return str;
        }
        char firstChar = Character.toUpperCase(str.charAt(0));
        return firstChar + str.substring(1).toLowerCase();
    }

    /**
     * Caption prefixes for the editor title; makeCaptionPrefix picks among them in declaration
     * order.
     */
    private enum CaptionPrefix {
        Copy(new MultiLangEnumBridge("复制", "ResourceEditorUtil_27", "isc-iscx-platform-formplugin")),
        Update(new MultiLangEnumBridge("修改", "ResourceEditorUtil_28", "isc-iscx-platform-formplugin")),
        Extend(new MultiLangEnumBridge("扩展", "ResourceEditorUtil_29", "isc-iscx-platform-formplugin")),
        View(new MultiLangEnumBridge("查看", "ResourceEditorUtil_30", "isc-iscx-platform-formplugin")),

        ;
        private final MultiLangEnumBridge label;
        CaptionPrefix(MultiLangEnumBridge label){
            this.label = label;
        }
        /**
         * Resolved through the bridge on each call, not cached at enum construction.
         */
        public String label() {
            return label.loadKDString();
        }
    }

    /**
     * Loads the whole resource record with no field list; returns whatever loadSingle yields for
     * an unknown id.
     */
    public static DynamicObject getDynamicObjectRes(long id){
        return BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
    }

}
