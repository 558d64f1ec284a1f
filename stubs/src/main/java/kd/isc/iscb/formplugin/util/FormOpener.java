// Replacement for the base library's helpers that open forms and lists from a plug-in.
package kd.isc.iscb.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.StringUtil;

public class FormOpener {

    public static void showForm(AbstractFormPlugin plugin, String formId, Map<String, Object> params) {
        showForm(plugin, formId, null, params, null);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callBack) {
        show(plugin, new FormShowParameter(), formId, caption, params, callBack, ShowType.Modal);
    }

    public static void showTabForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callBack) {
        show(plugin, new FormShowParameter(), formId, caption, params, callBack, ShowType.MainNewTabPage);
    }

    /** Opens the bill form formId on the record pk, read-only. */
    public static void showView(AbstractFormPlugin plugin, String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setPkId(pk);
        p.setStatus(OperationStatus.VIEW);
        show(plugin, p, formId, null, null, null, ShowType.MainNewTabPage);
    }

    public static void showList(AbstractFormPlugin plugin, String listFormId, QFilter filter) {
        ListShowParameter p = new ListShowParameter();
        p.getListFilterParameter().setFilter(filter);
        show(plugin, p, listFormId, null, null, null, ShowType.MainNewTabPage);
    }

    /** Opens the list of the records whose field refers to one of the operation's selected records. */
    public static void showList(AbstractFormPlugin plugin, String listFormId, String field, AfterDoOperationEventArgs e) {
        showList(plugin, listFormId, new QFilter(field, "in", e.getOperationResult().getSuccessPkIds()));
    }

    /** The one selected record of a list operation; null, with a tip, when none or several are selected. */
    public static Object getSelectedId(AbstractFormPlugin plugin, AfterDoOperationEventArgs e) {
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids.size() == 1) {
            return ids.get(0);
        }
        plugin.getView().showTipNotification("请选择一条记录。");
        return null;
    }

    public static void showErrorMessage(IFormView view, Throwable e) {
        view.showErrorNotification(StringUtil.getCascadeMessage(e));
    }

    public static void showErrorMessage(IFormView view, String title, String detail) {
        view.showErrorNotification(title + "\n" + detail);
    }

    /** Runs the job in the background and tells the user it was submitted. */
    public static void startJob(AbstractFormPlugin plugin, Job job) {
        JobEngine.submit(job);
        plugin.getView().showSuccessNotification("后台任务已提交。");
    }

    private static void show(AbstractFormPlugin plugin, FormShowParameter p, String formId, String caption,
            Map<String, Object> params, String callBack, ShowType showType) {
        p.setFormId(formId);
        p.setCaption(caption);
        if (params != null) {
            p.setCustomParams(params);
        }
        p.setCloseCallBack(callBack);
        p.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(p);
    }
}
