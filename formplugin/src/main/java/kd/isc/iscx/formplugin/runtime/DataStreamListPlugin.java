/*
 * Backs the data stream list: it colours the state cell of rows in state "F", and handles the
 * retry, terminate, view_log and view_trace operations. Retry and terminate act only on the ids
 * the operation reports as successful. Retry restarts an existing background job owned by the
 * stream or submits a new one. Clicking the number hyperlink opens the stream's process view.
 */
package kd.isc.iscx.formplugin.runtime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

public class DataStreamListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Styles are computed from the bound rows before the base handler runs.
        setListUnitStyle();
        super.afterBindData(e);
    }

    private void setListUnitStyle() {
        List<CellStyle> cellStyles = new ArrayList<>();
        BillList billList = getView().getControl("billlistap");
        // Reads every row in the current list; state is taken from column position 10, so the
        // styling depends on that column layout.
        List<List<Object>> rows = (List<List<Object>>) billList.getQingData(0, billList.getCurrentListAllRowCollection().size()).get("rows");
        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = rows.get(i);
            String state = D.s(row.get(10));
            // Row index i is reused as the style row, so the red foreground lands on the matching
            // list row.
            if ("F".equals(state)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("state");
                cellStyle.setRow(i);
                cellStyle.setForeColor("rgb(251,35,35)");
                cellStyles.add(cellStyle);
            }
        }
        billList.setCellStyle(cellStyles);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("retry".equals(e.getOperateKey())) {
            sendRetryJobs(e);
        } else if ("view_log".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_log", "data_stream", e);
        } else if ("view_trace".equals(e.getOperateKey())) {
            FormOpener.showList(this, "iscx_data_stream_trace", "data_stream", e);
        } else if ("terminate".equals(e.getOperateKey())) {
            cancelJobs(e);
        }
    }

    private void cancelJobs(AfterDoOperationEventArgs e) {
        // A null id list means nothing is cancelled.
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (ids != null) {
            for (Object id : ids) {
                JobEngine.cancel(D.l(id));
            }
        }
    }

    /**
     * Loads the successful ids and retries only streams in state C or F. A stream with no owned
     * job gets a new job; otherwise its first job is started immediately. Both cases count.
     * Example: three streams in states C, F and R give 2 jobs and a success notice; none
     * qualifying gives an error notice.
     */
    private void sendRetryJobs(AfterDoOperationEventArgs e) {
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] list = BusinessDataServiceHelper.load("iscx_data_stream",
                "id,number,state,data_flow_trigger.name,data_flow_trigger.id,creator.id", new QFilter[]{filter});
        // One timestamp is shared by every job submitted in this retry.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int jobs = 0;
        for (DynamicObject info : list) {
            String state = info.getString("state");
            if("C".equals(state) || "F".equals(state)) {
                long id = info.getLong("id");
                List<JobInfo> existsJobs = JobEngine.getJobsWithOwnerId(id);
                if (existsJobs.isEmpty()) {
                    submitJob(now, info, id);
                } else {
                    JobEngine.startImmediately(existsJobs.get(0).getId());
                }
                jobs++;
            }
        }
        if (jobs == 0) {
            getView().showErrorNotification(ResManager.loadKDString("所选任务状态不符合要求，不能重试。",
                    "DataStreamListPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("本次重试操作一共提交了%s个数据流的后台任务，请稍候刷新列表查看状态。",
                            "DataStreamListPlugin_3", "isc-iscx-platform-formplugin", new Object[0]), jobs));
        }
    }

    /**
     * The title is "number | trigger name". The mutex comes from the stream's trigger, so streams
     * of one trigger share it. The job is submitted as the stream's creator.
     */
    private void submitJob(Timestamp now, DynamicObject info, long id) {
        String title = info.getString("number") + " | " + info.get("data_flow_trigger.name");
        long mutex = DataFlowTrigger.get(info.getLong("data_flow_trigger.id")).getJobMutex();
        DataStreamJob job = new DataStreamJob(id, title, mutex, false);
        long userId = info.getLong("creator.id");
        JobEngine.submitX(job, now, userId);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the number column is intercepted; other hyperlinks keep their default action.
        if ("number".equalsIgnoreCase(fieldName)) {
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            if (id > 0) {
                DataFlowEditorUtil.openDataFlowProcess(this, id);
            }
        }
    }

}
