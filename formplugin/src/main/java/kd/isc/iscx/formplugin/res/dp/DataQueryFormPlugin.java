/*
 * Backs the editor form for a data query resource. It loads saved details into a timestamp field
 * and three entry grids (filters, result fields, sort fields), and turns them back into lists of
 * row maps on save. Field values are chosen in the iscx_res_field_select form, opened from a text
 * field click or a grid double-click. The grid row travels as $row in customData, and
 * closedCallBack routes the returned records by action id to code that overwrites or appends rows.
 * Output-model fields feed the grid and timestamp pickers, input-model fields feed fixed filter
 * values, and the auto_fill operation replaces the result grid with every output field.
 */
package kd.isc.iscx.formplugin.res.dp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * Registers itself as the cell click listener of all three grids, so the same instance acts as
 * both form plugin and grid listener.
 */
public class DataQueryFormPlugin extends AbstractResourceEditorFormPlugin implements CellClickListener {

    @Override
    protected String getResourceType() {
        return "DataExtract.DataQuery";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Input and output get a details viewer; the output selector uses default options, while
        // the input selector below may also add new structured models.
        ResourceEditorUtil.bindResourceDetailsViewer(this, "input", "output");
        ResourceEditorUtil.bindResourceSelector(this, "output");

        Map<String, Object> openResSelectorParams = new HashMap<String, Object>();
        openResSelectorParams.put("showAddButton", Boolean.TRUE);
        openResSelectorParams.put("addResType", "DataModel.Struct");
        // The input id is read once, at registration time, so the selector gets whatever input
        // value the model holds at that moment.
        openResSelectorParams.put("editResId", getModel().getValue("input_id"));
        ResourceEditorUtil.bindResourceSelector(this, null, openResSelectorParams, "input");


        EntryGrid filters = this.getControl("filters");
        EntryGrid result_fields = this.getControl("result_fields");
        EntryGrid order_by_fields = this.getControl("order_by_fields");
        // Only cellDoubleClick does any work; cellClick is left empty.
        filters.addCellClickListener(this);
        result_fields.addCellClickListener(this);
        order_by_fields.addCellClickListener(this);

        // Clicks on these fields reach click(): ts_field opens the timestamp picker, and the
        // others open the field picker for the selected grid row.
        this.addClickListeners(new String[]{"filter_column", "filter_value_fixed", "field_name", "sort_field", "ts_field"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldKey;
        TextEdit source = (TextEdit) evt.getSource();
        // The field key of the clicked text field decides which picker opens.
        fieldKey = source.getFieldKey();
        try {
            if ("ts_field".equals(fieldKey)) {
                showTsFieldSelectForm();
            } else {
                // The target row is the first selected row of the grid that owns the field; e.g.
                // clicking sort_field while row 2 of order_by_fields is selected opens the picker
                // for row 2.
                int row = getEntryRowIndex(fieldKey);
                showFieldSelectForm(fieldKey, row);
            }

        } catch (Exception e) {
            // Failures while opening a picker are shown as an error message instead of being
            // propagated.
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Opens a single-choice picker over the output model's fields; the choice comes back under
     * action id ts_field and carries no $row, because the timestamp is not a grid row.
     */
    private void showTsFieldSelectForm() {

        long outputId = getModel().getDataEntity().getLong("output_id");

        // An id of 0 means no output model has been chosen yet, so only a tip is shown.
        if (outputId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择 ”实体 / 数据表 / 视图“ 模型。", "DataQueryFormPlugin_0", "isc-iscx-platform-formplugin"), 5000);
        } else {
            Resource resource = ResourceUtil.getResource(outputId);
            // The resource is read as a data model, and its field list is checked only so an empty
            // picker is never opened.
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();

            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("”实体 / 数据表 / 视图“没有字段可选，请检查", "DataQueryFormPlugin_1", "isc-iscx-platform-formplugin"));
                return;
            }

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("resourceId", outputId);
            param.put("single", Boolean.TRUE); // 单选
            FormOpener.showForm(this,
                    "iscx_res_field_select",
                    ResManager.loadKDString("选择时间戳字段", "DataQueryFormPlugin_2", "isc-iscx-platform-formplugin"),
                    param, "ts_field");
        }

    }

    /**
     * Returns the first selected row index of the grid that holds the given field key.
     */
    private int getEntryRowIndex(String fieldKey) {
        int[] entries = ((EntryGrid) this.getControl(getEntryName(fieldKey))).getSelectRows();
        return entries[0];
    }

    /**
     * Maps a clickable field key to its grid; both filter keys share the filters grid, and any
     * other key gives an empty name.
     */
    private String getEntryName(String fieldKey) {
        if ("filter_column".equals(fieldKey) || "filter_value_fixed".equals(fieldKey)) {
            return "filters";
        } else if ("field_name".equals(fieldKey)) {
            return "result_fields";
        } else if ("sort_field".equals(fieldKey)) {
            return "order_by_fields";
        }
        return "";
    }

    /**
     * 绑定资源数据。
     *
     * @param details 资源数据。
     * @param mode    编辑模式。
     */
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {

        // Loads saved details into the form; each grid is cleared and rebuilt, so no rows from a
        // previous load remain.
        IDataModel model = getModel();
        model.setValue("ts_field", details.get("ts_field"));

        // Input and output bindings come from the shared script editor helper and must run before
        // the default input below is applied.
        ScriptEditorUtil.bindDataModel2(details, model);

        // Runs after binding, so the default input is used only when the loaded details left input
        // empty.
        DataQueryUtil.setDefaultInputModel(model);

        // Each list holds row maps in the shape collectResourceDetails writes; a missing or empty
        // list leaves the grid empty.
        model.setValue("filters", toObjectCollection((List<Map<String, Object>>) details.get("filters"), "filters"));
        model.setValue("result_fields", toObjectCollection((List<Map<String, Object>>) details.get("result_fields"), "result_fields"));
        model.setValue("order_by_fields", toObjectCollection((List<Map<String, Object>>) details.get("order_by_fields"), "order_by_fields"));

        // In extends mode the models and timestamp field are disabled and the auto_fill button is
        // hidden.
        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, new String[]{"input", "output", "ts_field"});
            getView().setVisible(Boolean.FALSE, new String[]{"auto_fill"});
        }
    }

    @Override
    protected void lockModel() {
        super.lockModel();
        // On top of the base locking, the input and output selectors are disabled.
        getView().setEnable(Boolean.FALSE, new String[]{"input", "output"});
    }

    /**
     * Clears and refills the model's own entry collection in place and returns that same
     * collection, which callers then set back as the grid value.
     */
    private DynamicObjectCollection toObjectCollection(List<Map<String, Object>> list, String entryName) {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        // 清除分录行数据
        entries.clear();

        // A null or empty list simply leaves the grid cleared.
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObject entry;
            for (Map<String, Object> rowMap : list) {
                entry = entries.addNew();
                mapToObject(rowMap, entry, entryName);
            }
        }

        return entries;
    }

    /**
     * Copies the known columns of one row map into a grid row, choosing them by grid name; an
     * unknown name copies nothing. The saved id is restored, so objectToMap later keeps it instead
     * of generating a new one.
     */
    private void mapToObject(Map<String, Object> rowMap, DynamicObject entry, String entryName) {

        if ("filters".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("filter_left_bracket", rowMap.get("filter_left_bracket"));
            entry.set("filter_column", rowMap.get("filter_column"));
            entry.set("filter_label", rowMap.get("filter_label"));
            entry.set("filter_compare", rowMap.get("filter_compare"));
            entry.set("filter_value_fixed", rowMap.get("filter_value_fixed"));
            entry.set("filter_right_bracket", rowMap.get("filter_right_bracket"));
            entry.set("filter_link", rowMap.get("filter_link"));
        } else if ("result_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("field_name", rowMap.get("field_name"));
            entry.set("data_type", rowMap.get("data_type"));
            entry.set("field_label", rowMap.get("field_label"));
        } else if ("order_by_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("sort_field", rowMap.get("sort_field"));
            entry.set("sort_field_label", rowMap.get("sort_field_label"));
            entry.set("sort_mode", rowMap.get("sort_mode"));
        }

    }

    /**
     * 收集资源数据。
     *
     * @return 资源数据。
     */
    protected Map<String, Object> collectResourceDetails() {

        // Mirrors bindResourceDetails with the same keys, turning each grid back into a list of
        // row maps.
        IDataModel model = this.getModel();
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("ts_field", model.getValue("ts_field"));

        ScriptEditorUtil.collectDataModel2(details, model);

        details.put("filters", toList((DynamicObjectCollection) model.getValue("filters")));
        details.put("result_fields", toList((DynamicObjectCollection) model.getValue("result_fields")));
        details.put("order_by_fields", toList((DynamicObjectCollection) model.getValue("order_by_fields")));

        return details;
    }

    /**
     * Turns a grid into row maps in display order, each numbered by a 1-based $seq; e.g. three
     * rows get $seq 1, 2 and 3.
     */
    private List<Map<String, Object>> toList(DynamicObjectCollection entries) {

        List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        // The entry type name is compared against the grid keys in objectToMap to choose which
        // columns to copy.
        String entryName = entries.getDynamicObjectType().getName();

        int i = 0;
        Map<String, Object> map;
        for (DynamicObject entry : entries) {
            map = new HashMap<String, Object>();
            map.put("$seq", ++i);
            objectToMap(entry, map, entryName);
            list.add(map);
        }

        return list;
    }

    private void objectToMap(DynamicObject entry, Map<String, Object> rowMap, String entryName) {
        // A row whose id reads as 0 gets a fresh id from the ID service; any other id is kept, so
        // every saved row carries a non-zero id.
        long id = D.l(entry.get("id")) == 0 ? IDService.get().genLongId() : D.l(entry.get("id"));
        rowMap.put("id", id);

        if ("filters".equals(entryName)) {
            rowMap.put("filter_left_bracket", entry.get("filter_left_bracket"));
            rowMap.put("filter_column", entry.get("filter_column"));
            rowMap.put("filter_label", entry.get("filter_label"));
            rowMap.put("filter_compare", entry.get("filter_compare"));
            rowMap.put("filter_value_fixed", entry.get("filter_value_fixed"));
            rowMap.put("filter_right_bracket", entry.get("filter_right_bracket"));
            rowMap.put("filter_link", entry.get("filter_link"));
        } else if ("result_fields".equals(entryName)) {
            rowMap.put("field_name", entry.get("field_name"));
            rowMap.put("data_type", entry.get("data_type"));
            rowMap.put("field_label", entry.get("field_label"));
        } else if ("order_by_fields".equals(entryName)) {
            rowMap.put("sort_field", entry.get("sort_field"));
            rowMap.put("sort_field_label", entry.get("sort_field_label"));
            rowMap.put("sort_mode", entry.get("sort_mode"));
        }
    }

    /**
     * 按钮操作事件，自定义一个自动填充标识符
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the auto_fill operation gets extra handling here.
        if ("auto_fill".equals(e.getOperateKey()))
            autofill();
    }

    /**
     * 结果字段分录行填充
     */
    private void autofill() {
        // Replaces all result rows with the output model's full field list, so rows added or
        // edited by hand are dropped.
        long entityId = D.l(getModel().getValue("output_id"));
        if (entityId != 0L) {
            // The returned field maps are read by mapToObject with the result_fields column keys
            // field_name, data_type and field_label.
            List<Map<String, Object>> fields = Util.getAllFields(entityId);
            getModel().setValue("result_fields", toObjectCollection(fields, "result_fields"));
            // The grid is refreshed because the rows were changed in the model only.
            getView().updateView("result_fields");
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择实体 / 数据表 / 视图。", "DataQueryFormPlugin_3", "isc-iscx-platform-formplugin"));
        }
    }

    /**
     * Single clicks on grid cells do nothing; pickers open on double-click.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 双击显示字段选择资源
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // The event supplies the row directly, unlike click(), which reads the grid's selection.
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        try {
            showFieldSelectForm(fieldKey, row);

        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Dispatches by field key: the three grid key columns pick from the output model,
     * filter_value_fixed picks from the input model, and any other key does nothing.
     */
    private void showFieldSelectForm(String fieldKey, int row) {

        if ("filter_column".equals(fieldKey)) {
            showOutputForm(row, fieldKey);
        } else if ("field_name".equals(fieldKey)) {
            showOutputForm(row, fieldKey);
        } else if ("sort_field".equals(fieldKey)) {
            showOutputForm(row, fieldKey);
        } else if ("filter_value_fixed".equals(fieldKey)) {

            // A fixed filter value refers to a field of the query parameter model (input), not of
            // the output model.
            long input_id = getModel().getDataEntity().getLong("input_id");

            if (input_id == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请先选择查询条件参数。", "DataQueryFormPlugin_4", "isc-iscx-platform-formplugin"), 5000);
                return;
            }

            Resource resource = ResourceUtil.getResource(input_id);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();

            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("”查询条件参数“没有字段可选，请检查", "DataQueryFormPlugin_5", "isc-iscx-platform-formplugin"));
                return;
            }

            Map<String, Object> param = prepareParam(row, input_id);
            // Only one input field can be chosen for a fixed value; showOutputForm leaves the
            // selection mode at the picker's default.
            param.put("single", Boolean.TRUE);
            FormOpener.showForm(this,
                    "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                    param, "filter_value_fixed");
        }

    }

    /**
     * Opens the picker over the output model's fields for a grid row. The action id is the grid
     * name (e.g. sort_field gives order_by_fields), which closedCallBack passes to setFields.
     */
    private void showOutputForm(int row, String fieldKey) {

        long outputId = getModel().getDataEntity().getLong("output_id");
        if (outputId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryFormPlugin_7", "isc-iscx-platform-formplugin"), 5000);

        } else {
            Resource resource = ResourceUtil.getResource(outputId);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();

            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("”实体 / 数据表 / 视图“没有字段可选，请检查", "DataQueryFormPlugin_1", "isc-iscx-platform-formplugin"));
                return;
            }

            Map<String, Object> param = prepareParam(row, outputId);

            FormOpener.showForm(this,
                    "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "DataQueryFormPlugin_6", "isc-iscx-platform-formplugin"),
                    param, getEntryName(fieldKey));

        }
    }

    private Map<String, Object> prepareParam(int row, long resourceId) {
        Map<String, Object> param = new HashMap<String, Object>();
        Map<String, Object> customData = new HashMap<String, Object>();
        // $row travels inside customData to the selector and back with each returned record.
        // closedCallBack uses it to find the grid row to update.
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", resourceId);
        return param;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the one given when the picker was opened: a grid name,
        // filter_value_fixed or ts_field.
        String action = closedCallBackEvent.getActionId();

        try {
            // Every callback first goes to the shared resource selector handler and is then
            // matched against this form's picker actions.
            ResourceEditorUtil.closedResourceSelector(this, closedCallBackEvent);

            Object returnData = closedCallBackEvent.getReturnData();
            if (action.equals("filters") || action.equals("result_fields") || action.equals("order_by_fields")) {
                setFields(returnData, action);
            } else if ("filter_value_fixed".equals(action)) {
                setFilterFixedValue(returnData);
            } else if ("ts_field".equals(action)) {
                setTsField(returnData);
            }

        } catch (Throwable e) {
            // Any error during handling appears as a tip showing the exception message.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Uses the first returned record: its fullnumber becomes the timestamp field and is also
     * appended to the result grid when no result row already has that field name. E.g. choosing a
     * field already listed in result_fields only sets ts_field.
     */
    private void setTsField(Object returnData) {

        if (returnData instanceof List) {
            Map<String, Object> data = ((List<Map<String, Object>>) returnData).get(0);

            String fullnumber = D.s(data.get("fullnumber"));

            getModel().setValue("ts_field", fullnumber);

            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("result_fields");
            Set<String> existedFieldSet = this.getExistedFieldSet(entries, "result_fields");

            if (!existedFieldSet.contains(fullnumber)) {
                DynamicObject resultField = entries.addNew();
                mapToEntry("result_fields", data, fullnumber, resultField);
                getView().updateView("result_fields");
            }
        }
    }

    /**
     * Writes the chosen input field into the filter row named by $row, wrapped as a reference;
     * e.g. fullnumber a.b is stored as <%a.b%>.
     */
    private void setFilterFixedValue(Object returnData) {

        if (returnData instanceof List) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("filters");
            Map<String, Object> data = ((List<Map<String, Object>>) returnData).get(0);

            Object customData = data.get("customData");
            // Without customData the target row is unknown, so nothing changes.
            if (customData instanceof Map) {
                int index = D.i(((Map) customData).get("$row"));

                DynamicObject entry = entries.get(index);
                entry.set("filter_value_fixed", "<%" + data.get("fullnumber") + "%>");

                getView().updateView("filters");
            }
        }
    }

    /**
     * Return data that is null, not a list or an empty list leaves the grid unchanged.
     */
    private void setFields(Object returnData, String entryName) {
        if (returnData instanceof List) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;

            if (dataList.size() > 0) {
                updateEntryByDataList(entries, dataList);
                getView().updateView(entryName);
            }
        }
    }

    private void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {

        String entryName = entries.getDynamicObjectType().getName();
        // The clicked row is read from the first record's customData, which prepareParam attached
        // when the picker was opened.
        Map<String, Object> firstRecord = dataList.get(0);

        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index = D.i(((Map) customData).get("$row"));

            // For filters this set is always empty, so the same filter column can be chosen again.
            Set<String> fieldSet = getExistedFieldSet(entries, entryName);

            // A single choice overwrites the clicked row; several choices are appended as new rows
            // instead.
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName);
            } else {
                // 如果选择多个记录，并且行字段为空，则移除该行。
                DynamicObject entry = this.getModel().getEntryRowEntity(entryName, index);
                // E.g. picking three sort fields from an empty clicked row removes that row and
                // leaves three filled rows instead of a blank one plus three.
                if (StringUtil.isEmpty(entry.getString(getFieldNameByEntries(entryName)))) {
                    entries.remove(index);
                }
                updateSelectors(entries, dataList, fieldSet, entryName);
            }
        }
    }

    /**
     * Collects the key column value of each row so pickers can skip fields already present; null
     * values are not added.
     */
    private Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String entryName) {
        Set<String> fieldSet = new HashSet<String>();
        // 过滤条件不判断是否存在，可以增加相同条件
        if ("filters".equals(entryName)) {
            return fieldSet;
        }

        String field;
        for (DynamicObject selector : selectors) {
            field = D.s(selector.get(this.getFieldNameByEntries(entryName)));
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * Gives the key column of each grid; any other grid name throws, so callers fail instead of
     * comparing against the wrong column.
     */
    private String getFieldNameByEntries(String entryName) {
        if ("filters".equals(entryName)) {
            return "filter_column";
        } else if ("result_fields".equals(entryName)) {
            return "field_name";
        } else if ("order_by_fields".equals(entryName)) {
            return "sort_field";
        }

        throw new IscBizException(String.format(ResManager.loadKDString("参数entryName不合法，没有标识名为[%s]的分录", "DataQueryFormPlugin_12", "isc-iscx-platform-formplugin"), entryName));
    }


    /**
     * Appends one new row for each returned record whose fullnumber is not yet in the grid; e.g.
     * choosing a and b when the grid holds a adds only b.
     */
    private void updateSelectors(DynamicObjectCollection entries, List<Map<String, Object>> dataList, Set<String> fieldSet, String entryName) {
        Object field;
        DynamicObject entry;
        for (Map<String, Object> dataMap : dataList) {
            field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                entry = entries.addNew();
                mapToEntry(entryName, dataMap, field, entry);
            }
        }
    }

    /**
     * Fills a grid row from a picker record and gives it a freshly generated id, even when
     * updateOneRecord reuses an existing row. Filter labels join label and type, e.g. Name and
     * string give Name-string. Any grid that is neither filters nor result_fields is filled as the
     * sort grid, and sort_mode is not touched.
     */
    private void mapToEntry(String entryName, Map<String, Object> dataMap, Object field, DynamicObject entry) {
        entry.set("id", ID.genLongId());
        if ("filters".equals(entryName)) {
            entry.set("filter_column", field);
            entry.set("filter_label", dataMap.get("label") + "-" + dataMap.get("type"));
        } else if ("result_fields".equals(entryName)) {
            entry.set("field_name", field);
            entry.set("data_type", dataMap.get("type"));
            entry.set("field_label", dataMap.get("label"));
        } else {
            entry.set("sort_field", field);
            entry.set("sort_field_label", dataMap.get("label"));
        }
    }

    /**
     * Overwrites the clicked row with the single chosen field unless some row, the clicked one
     * included, already holds it; then a tip names the duplicate and the row is left unchanged.
     */
    private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            DynamicObject entry = this.getModel().getEntryRowEntity(entryName, index);
            mapToEntry(entryName, dataMap, field, entry);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "DataQueryFormPlugin_13", "isc-iscx-platform-formplugin"), field));
        }
    }
}
