// Stand-in for the host platform's form runtime: forms opened from their metadata, and the API that drives them.
package kd.bos.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Forms come from every META-INF/kd/forms.json on the classpath: {formId: form}, a form being
 *   {"plugins": [class...], "model": {table-less model in EntityMetadataCache's format, registered under the form id},
 *    "entity": stored entity of a bill form (opened on BillShowParameter's pk, else on new data),
 *    "list": {"entity": e (default: the form's entity), "columns": [field...], "plugins": [class...]},
 *    "controls": {key: "Button" (any clickable control) | "Search" | "CardEntry" (an entry shown as cards)},
 *    "required": [field... that a save refuses to leave empty]}.
 * "list" gives the list control "billlistap". The form opens as a list form (no model, the list's plug-ins) when
 * shown with a ListShowParameter, or with a FormShowParameter when it has neither model nor entity.
 * The model's fields and entries are controls too: BasedataEdit for ref fields, EntryGrid for entries, TextEdit for
 * the others (entry fields included). A form that is not in the files opens with no model and no plug-ins.
 * The view is also its form's data model; setValue fires propertyChanged.
 */
public class FormView implements IFormView, IDataModel {
    private static final Map<String, Map<String, Object>> FORMS = loadForms();

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final Map<String, Object> meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private final Map<String, Control> controls = new HashMap<String, Control>();
    private final Map<String, String> pageCache = new HashMap<String, String>();
    private final Map<String, Boolean> visible = new HashMap<String, Boolean>();
    private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
    private final List<Message> notifications = new ArrayList<Message>();
    private final List<Message> confirms = new ArrayList<Message>();
    private final List<FormView> children = new ArrayList<FormView>();
    private final List<String> operations = new ArrayList<String>();
    private DynamicObject data;
    private OperationStatus status;
    private Message pendingConfirm;
    private Object returnData;
    private boolean closed;

    /** A notification (type tip, success or error) or a confirm (type confirm, with its listener). */
    public static final class Message {
        public final String type;
        public final String text;
        public final ConfirmCallBackListener listener;

        Message(String type, String text, ConfirmCallBackListener listener) {
            this.type = type;
            this.text = text;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    private FormView(FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = FORMS.get(showParameter.getFormId());
        this.status = showParameter.getStatus();
    }

    private static Map<String, Map<String, Object>> loadForms() {
        Map<String, Map<String, Object>> forms = new HashMap<String, Map<String, Object>>();
        try {
            Enumeration<URL> urls = FormView.class.getClassLoader().getResources("META-INF/kd/forms.json");
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    forms.putAll(new Gson().<Map<String, Map<String, Object>>>fromJson(r,
                            new TypeToken<Map<String, Map<String, Object>>>() { }.getType()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, Map<String, Object>> f : forms.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> model = (Map<String, Object>) f.getValue().get("model");
            if (model != null) {
                Map<String, Object> entity = new LinkedHashMap<String, Object>(model);
                entity.put("name", f.getKey());
                EntityMetadataCache.register(entity);
            }
        }
        return forms;
    }

    // ---- driving API (what a user does) ----

    /** Opens a form or list as the host does (no parent). */
    public static FormView open(String formId, Map<String, Object> params, OperationStatus status) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setStatus(status);
        return open(p);
    }

    /** Opens a form from a show parameter (e.g. a BillShowParameter with a pk, a ListShowParameter with a filter). */
    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    private static FormView open(FormShowParameter p, FormView parent) {
        FormView v = new FormView(p, parent);
        if (parent != null) {
            parent.children.add(v);
        }
        if (v.meta != null) {
            v.start();
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void start() {
        Map<String, Object> list = (Map<String, Object>) meta.get("list");
        boolean listForm = showParameter instanceof ListShowParameter || !(showParameter instanceof BillShowParameter)
                && !meta.containsKey("model") && !meta.containsKey("entity");
        String entity = meta.containsKey("model") ? showParameter.getFormId() : (String) meta.get("entity");
        boolean newData = true;
        if (entity != null && !listForm) {
            Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
            if (pk != null && EntityMetadataCache.getDataEntityType(entity).getTableName() != null) {
                data = BusinessDataServiceHelper.loadSingle(pk, entity);
                newData = data == null;
            }
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject(entity);
            }
        }
        if (list != null) {
            QFilter shown = showParameter instanceof ListShowParameter
                    ? ((ListShowParameter) showParameter).getListFilterParameter().getFilter() : null;
            controls.put(BillList.KEY, new BillList(list.containsKey("entity") ? (String) list.get("entity") : entity,
                    (List<String>) list.get("columns"), shown, this::fireSetFilter));
        }
        List<String> classes = (List<String>) (listForm && list != null ? list : meta).get("plugins");
        for (String c : classes == null ? new ArrayList<String>() : classes) {
            AbstractFormPlugin plugin = newInstance(c);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        // Unlike the platform, no initialize or preOpenForm step runs first, so registerListener
        // is the first hook a plug-in gets.
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (newData) {
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a control (button, label, field editor). */
    public void click(String key) {
        getControl(key).click();
    }

    public void clickCell(String gridKey, String fieldKey, int row, boolean doubleClick) {
        this.<EntryGrid>getControl(gridKey).clickCell(fieldKey, row, doubleClick);
    }

    public void clickEntryHyperLink(String gridKey, String fieldKey, int row) {
        this.<EntryGrid>getControl(gridKey).clickHyperLink(fieldKey, row);
    }

    public void search(String searchKey, String text) {
        this.<Search>getControl(searchKey).enter(text);
    }

    public void pressF7(String fieldKey) {
        this.<BasedataEdit>getControl(fieldKey).pressF7();
    }

    /** Clicks the detail link of a base data field; unless a listener cancels, the referenced record opens. */
    public void viewF7Detail(String fieldKey) {
        Object pk = data.get(fieldKey + "_id");
        if (data.get(fieldKey) == null) {
            return;
        }
        if (this.<BasedataEdit>getControl(fieldKey).viewDetail(pk)) {
            BasedataProp p = (BasedataProp) data.getDataEntityType().getProperty(fieldKey);
            showForm(billParameter(p.getBaseEntityId(), pk));
        }
    }

    /** Selects the rows of these pks in the list "billlistap". */
    public void selectRows(Object... pks) {
        this.<BillList>getControl(BillList.KEY).select(pks);
    }

    public void clickRow(Object pk) {
        BillList list = getControl(BillList.KEY);
        list.select(pk);
        ListRowClickEvent e = new ListRowClickEvent(list, list.getSelectedRows());
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowClick(e);
            }
        }
    }

    /** Clicks the hyperlink of a list cell; unless a plug-in cancels, the row's record opens. */
    public void clickHyperLink(String fieldName, Object pk) {
        BillList list = getControl(BillList.KEY);
        list.select(pk);
        int index = 0;
        for (ListSelectedRow row : list.getCurrentListAllRowCollection()) {
            if (String.valueOf(pk).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                break;
            }
            index++;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, index));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showForm(billParameter(list.getEntityName(), pk));
        }
    }

    /** Answers the last confirm shown. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm.listener;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        for (AbstractFormPlugin p : l.getPlugin() != null ? Arrays.asList(l.getPlugin()) : plugins) {
            p.confirmCallBack(e);
        }
    }

    /** Closes this (child) form with data for its parent. */
    public void closeWith(Object data) {
        returnDataToParent(data);
        close();
    }

    // ---- read back ----

    public List<Message> getNotifications() {
        return notifications;
    }

    public List<Message> getConfirms() {
        return confirms;
    }

    /** The keys of the operations run on this form, in order. */
    public List<String> getOperations() {
        return operations;
    }

    /** The forms this one showed, in order; each has its show parameter (form id, caption, params, callback, type). */
    public List<FormView> getChildren() {
        return children;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return data == null ? null : this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    private Control createControl(String key) {
        Map<String, String> kinds = meta == null ? null : (Map<String, String>) meta.get("controls");
        String kind = kinds == null ? null : kinds.get(key);
        if ("Search".equals(kind)) {
            return new Search(key);
        }
        if ("CardEntry".equals(kind)) {
            return new CardEntry(key);
        }
        if (kind != null) {
            return new Button(key);
        }
        DynamicProperty p = data == null ? null : findProperty(data.getDataEntityType(), key);
        if (p == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit(key, p);
        }
        return p.getItemType() != null ? new EntryGrid(key) : new TextEdit(key);
    }

    /** The property of the type or of one of its entries. */
    private static DynamicProperty findProperty(DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        for (IDataEntityProperty e : type.getProperties()) {
            DynamicObjectType rows = ((DynamicProperty) e).getItemType();
            if (p == null && rows != null) {
                p = rows.getProperty(key);
            }
        }
        return p;
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    /**
     * Stores nothing, unlike the platform, which saves the show parameter so that changed custom
     * params last into later requests. Here the view keeps the same object for its whole life, so
     * edits to it show straight away.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Only records the value for isVisible to read back, while the platform also sends it to the
     * client. A key that is set more than once keeps the last value.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /**
     * Like setVisible, this only records the value for isEnabled, while the platform also locks or
     * unlocks the controls on the client.
     */
    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * Does nothing, unlike the platform, which sends the current values to the client. There is no
     * client here, and getValue reads the data directly.
     */
    @Override
    public void updateView() {
    }

    /**
     * Also does nothing for the key, unlike the platform, which refreshes that one control on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String text) {
        notifications.add(new Message("tip", text, null));
    }

    /**
     * The duration is ignored, unlike the platform, which shows the tip for that many
     * milliseconds. The tip is only recorded.
     */
    @Override
    public void showTipNotification(String text, Integer millis) {
        showTipNotification(text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notifications.add(new Message("success", text, null));
    }

    /**
     * The duration is ignored here too, and the message is recorded as the one-argument form
     * records it.
     */
    @Override
    public void showSuccessNotification(String text, int millis) {
        showSuccessNotification(text);
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add(new Message("error", text, null));
    }

    /**
     * Shows nothing and ignores the options, unlike the platform's message box. The confirm is
     * only recorded and becomes the one that answerConfirm answers, replacing any earlier pending
     * one.
     */
    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = new Message("confirm", text, listener);
        confirms.add(pendingConfirm);
    }

    /** The form opens as a child of this one (with its plug-ins when the metadata names any). */
    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    private static BillShowParameter billParameter(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.VIEW);
        return p;
    }

    /**
     * beforeDoOperation (a cancel ends it), the host's part and the entity's operation plug-ins (an error fails
     * the operation and is shown), then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        operations.add(operateKey);
        AbstractOperate operate = new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false, new ArrayList<Object>());
        }
        OperationResult result;
        try {
            result = new OperationResult(true, execute(operateKey));
        } catch (RuntimeException e) {
            showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
            result = new OperationResult(false, new ArrayList<Object>());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The host's part on the form's stored record or the list's selected records; their pks. */
    private List<Object> execute(String key) {
        if ("save".equals(key) && data != null) {
            checkRequired();
        }
        DynamicObject[] rows = operationRows();
        List<Object> pks = new ArrayList<Object>();
        if (rows.length == 0 || rows[0].getDataEntityType().getTableName() == null) {
            return pks;
        }
        Object[] old = null;
        if ("save".equals(key)) {
            for (DynamicObject row : rows) {
                stamp(row);
            }
            SaveServiceHelper.save(rows);
        } else if ("enable".equals(key) || "disable".equals(key)) {
            old = new Object[rows.length];
            for (int i = 0; i < rows.length; i++) {
                old[i] = rows[i].get("enable");
                rows[i].set("enable", "enable".equals(key) ? "1" : "0");
            }
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(key)) {
            delete(rows);
        } else if ("refresh".equals(key) && data != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
            data = stored == null ? data : stored;
            rows[0] = data;
        }
        try {
            for (String c : rows[0].getDataEntityType().getOperationPlugins()) {
                this.<AbstractOperationServicePlugIn>newInstance(c).afterExecuteOperation(key, rows);
            }
        } catch (RuntimeException e) {
            if (old != null) {
                for (int i = 0; i < rows.length; i++) {
                    rows[i].set("enable", old[i]);
                }
                SaveServiceHelper.save(rows);
            }
            throw e;
        }
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** A save is refused, before anything is written, while a field that the form lists as required is empty. */
    @SuppressWarnings("unchecked")
    private void checkRequired() {
        List<String> required = (List<String>) meta.get("required");
        for (String field : required == null ? new ArrayList<String>() : required) {
            Object value = data.get(field);
            if (value == null || "".equals(value)) {
                throw new KDBizException(String.format("“%s”是必录项，请填写。", field));
            }
        }
    }

    /** Creator and time on new data, modifier and time on each save, where the entity has those fields. */
    private static void stamp(DynamicObject row) {
        DynamicObjectType type = row.getDataEntityType();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long user = RequestContext.get().getCurrUserId();
        if (type.getProperty("createtime") != null && row.get("createtime") == null) {
            row.set("createtime", now);
            if (type.getProperty("creator") != null) {
                row.set("creator", user);
            }
        }
        if (type.getProperty("modifytime") != null) {
            row.set("modifytime", now);
            if (type.getProperty("modifier") != null) {
                row.set("modifier", user);
            }
        }
    }

    private DynamicObject[] operationRows() {
        if (data != null) {
            return new DynamicObject[]{data};
        }
        BillList list = getControl(BillList.KEY);
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        if (list != null) {
            for (ListSelectedRow row : list.getSelectedRows()) {
                rows.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), list.getEntityName()));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Deletes the records and their entry rows. */
    private static void delete(DynamicObject[] rows) {
        try (Connection cn = TX.getConnection("ISCB", true)) {
            for (DynamicObject row : rows) {
                DynamicObjectType type = row.getDataEntityType();
                delete(cn, type.getTableName(), type.getPrimaryKey().getColumn(), row.getPkValue());
                for (IDataEntityProperty p : type.getProperties()) {
                    DynamicObjectType entry = ((DynamicProperty) p).getItemType();
                    if (entry != null) {
                        delete(cn, entry.getTableName(), entry.getParentColumn(), row.getPkValue());
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void delete(Connection cn, String table, String column, Object id) throws SQLException {
        try (PreparedStatement ps = cn.prepareStatement("DELETE FROM " + table + " WHERE " + column + "=?")) {
            ps.setObject(1, id);
            ps.executeUpdate();
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the parent's plug-ins get closedCallBack with the action id given when it was shown. */
    @Override
    public void close() {
        closed = true;
        String actionId = showParameter.getCloseCallBack();
        if (parent != null && actionId != null && !actionId.isEmpty()) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, returnData);
            // Every plug-in of the parent gets the callback, unlike the platform, where the
            // CloseCallBack names the one plug-in to call.
            for (AbstractFormPlugin p : parent.plugins) {
                p.closedCallBack(e);
            }
        }
    }

    private void fireSetFilter(SetFilterEvent e) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
    }

    // ---- IDataModel ----

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
        PropertyChangedArgs e = new PropertyChangedArgs(data.getDataEntityType().getProperty(key));
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored, and the same object as getDataEntity() comes back with its
     * entries. In the platform, the flag decides whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }
}
