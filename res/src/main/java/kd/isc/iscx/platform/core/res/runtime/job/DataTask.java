/*
 * Base class for the units of work a data stream's work area queues and runs. run moves a task
 * from Ready to Running, calls the subclass's doJob and records any error. postHandle then returns
 * a still-running task to Ready, closes tasks that reached a closed state, and writes error and
 * trace records. Subclasses supply doJob, close, extra JSON fields and a context digest; the JSON
 * constructor restores the id and state that toJson writes.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public abstract class DataTask {

    public enum State {
        /**
         * Only Terminated and Success count as closed. A Failed task is therefore not closed by
         * postHandle, and no trace is saved for it.
         */
        Ready, Running, Blocked, Waiting, Failed, Terminated {
            @Override
            public boolean isClosed() {
                return true;
            }

        }
        , Success {
            @Override
            public boolean isClosed() {
                return true;
            }

        };

        public boolean isClosed() {
            return false;
        }
    }

    private long id;
    private volatile State state;
    private DataStream stream;
    /**
     * The error caught in run, used for the error log; toJson does not write it.
     */
    private transient Throwable error;

    protected DataTask(DataStream stream) {
        this.stream = stream;
        // New tasks take their id from the work area's task sequence.
        this.id = stream.getWorkArea().incTaskSequence();
        this.state = State.Ready;
    }

    protected DataTask(DataStream stream, Map<String, Object> json) {
        this.stream = stream;
        this.id = D.l(json.get("id"));
        this.state = State.valueOf(D.s(json.get("state")));
    }

    public final Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("state", state);
        json.put("type", getClass().getName());
        innerToJson(json);
        return json;
    }

    protected abstract void innerToJson(Map<String, Object> json);

    public Throwable getError() {
        return this.error;
    }

    public final DataStream getStream() {
        return stream;
    }

    public final long getId() {
        return id;
    }

    public final State getState() {
        return state;
    }

    public final boolean isRunning() {
        return State.Running == state;
    }

    public final boolean isReady() {
        return State.Ready == state;
    }

    /**
     * Once a closed state is reached it no longer changes, so a late Failed cannot overwrite
     * Success.
     */
    protected final synchronized void setState(State state) {
        if (!this.state.isClosed()) {
            this.state = state;
        }
    }

    protected final void resumeBatch(List<AbstractBatchApplication.Data> batch) {
        stream.getWorkArea().resumeBatch(batch);
    }

    /**
     * Unlike setState this ignores isClosed and swaps only when the current state is exactly
     * original.
     */
    protected synchronized boolean compareAndSetState(State state, State original) {
        if (this.state == original) {
            this.state = state;
            return true;
        }
        return false;
    }

    public abstract boolean isResumeable();

    public abstract void close();

    protected abstract void doJob();

    public final void run() {
        try {
            // A pending cancel is raised before any work. Only a task still in Ready runs doJob;
            // any other state goes straight to postHandle.
            SignalManager.checkCancelSignal();
            if (compareAndSetState(State.Running, State.Ready)) {
                this.doJob();
            }
        } catch (Throwable error) {
            handleError(error);
        } finally {
            postHandle();
        }
    }

    private void handleError(Throwable error) {
        this.error = error;
        // A cancel marks the task Terminated and is rethrown after postHandle; any other error
        // leaves it Failed and is not propagated.
        if (error instanceof TaskCancelException) {
            setState(State.Terminated);
            throw (TaskCancelException) error;
        }
        setState(State.Failed);
    }

    private void postHandle() {
        try {
            // A doJob that returns without setting a final state leaves the task Running; this
            // puts it back to Ready so it can run again.
            compareAndSetState(State.Ready, State.Running);
            if (getState().isClosed()) {
                close();
            }

        } finally {
            // Logs and traces are written in finally, so they are kept even if close throws.
            saveErrorLog();
            saveTaskTrace(this);
        }
    }

    static void saveTaskTrace(DataTask t) {
        // Traces are saved only for closed tasks, and only when the stream logs at level ALL.
        if (t.state.isClosed() && t.stream.getLoggerLevel() == LoggerLevel.ALL) {
            DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream_trace");

            trace.set("state", t.getState().toString());
            trace.set("type", t.getClass().getSimpleName());
            trace.set("time", new Timestamp(System.currentTimeMillis()));
            trace.set("data_stream", t.stream.getId());
            trace.set("data", StringUtil.trim(t.getContextDigest(), 80));
            trace.set("data_tag", Json.toString(t.toJson()));
            SaveServiceHelper.save(new DynamicObject[]{trace});
        }
    }

    public final String getContextDigest() {
        // Never throws: a failing digest yields the error's cascade message, so the logging paths
        // that call it cannot fail here.
        try {
            return innerGetContextDigest();
        } catch (Throwable e) {
            return StringUtil.getCascadeMessage(e);
        }
    }

    private void saveErrorLog() {
        if (this.error != null) {
            Util.saveErrorLog(getStream(), error, this);
        }
    }

    protected final void enqueue(FiberTask job) {
        getStream().getWorkArea().enqueue(job);
    }

    protected abstract String innerGetContextDigest();

}
