/*
 * Reads rows from a data query over a connector and turns each row into a FiberTask queued on the
 * stream at startNodeId. Reading pauses when the stream's work area is full or the start node
 * already holds bufferSize fiber tasks. The task then waits until isResumeable reports room.
 * Progress is the number of rows read plus a CRC32 over the CRC fields of those rows, and
 * innerToJson saves both. After a restore, prepareReader reruns the query, skips that many rows,
 * and requires the same CRC and total row count. close releases the reader and connection.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;
import java.util.zip.CRC32;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * 获取并执行数据
 * 
 */
public final class StreamTask extends DataTask implements Comparable<StreamTask> {

    private Flow fiberFlow;
    private AbstractDataQuery query;
    private String startNodeId;
    private Map<String, Object> params;
    private Connector connector;
    
    private String[] crcFields;

    /**
     * index counts rows read by the current reader. total stays at Integer.MIN_VALUE until a count
     * is known.
     */
    private int index;
    private int total;
    private CRC32 crc;
    /**
     * The position after the last queued row. On a restored task it is the position the reader
     * must skip to. Although transient, both values are saved by innerToJson.
     */
    private transient long targetCRC;
    private transient int targetIndex;

    private transient ObjectReader<? extends Map<String, Object>> reader;
    private transient ConnectionWrapper cn;
    private transient int bufferSize;
    private String readerSummery;

    public StreamTask(DataStream stream, String startNodeId,
        AbstractDataQuery query, Connector connector, Map<String, Object> params) {
        super(stream);
        initBufferSize();
        
        this.fiberFlow = stream.getFiberFlow();
        this.startNodeId = startNodeId;
        this.query = query;
        this.params = params;
        this.connector = connector;
        
        this.crcFields = query.getCrcFields();
        this.index = 0;
        this.targetIndex = 0;
        this.crc = new CRC32();
        this.targetCRC = crc.getValue();
        this.total = Integer.MIN_VALUE;
    }

    private void initBufferSize() {
        DataFlowDefine dataFlow = this.getStream().getDataFlow();
        int workAreaSize = dataFlow.getWorkAreaSize();
        int terminalCount = dataFlow.getTerminalNodeCount();
        // Splits the work area among the terminal nodes plus one. For example, a size of 100 with
        // 3 terminal nodes gives 100 / 4 = 25, and the result is never below 1.
        this.bufferSize = Math.max(workAreaSize / (terminalCount+1), 1);
    }

    /**
     * index starts at 0 with a fresh CRC, so the reader replays from the first row. The reader and
     * connection stay null until prepareReader runs.
     */
    @SuppressWarnings("unchecked")
    StreamTask(DataStream stream, Map<String, Object> json) {
        super(stream, json);
        initBufferSize();
        
        this.fiberFlow = stream.getFiberFlow();
        this.startNodeId = D.s(json.get("startNodeId"));
        this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class, D.l(json.get("query")));
        this.params = (Map<String, Object>) json.get("params");
        this.connector = Connector.get(D.l(json.get("connector")));

        this.crcFields = this.query.getCrcFields();
        this.index = 0;
        this.targetIndex = D.i(json.get("index"));
        this.crc = new CRC32();
        this.targetCRC = D.l(json.get("crc"));
        this.total = D.i(json.get("total"));
        this.readerSummery = (String)json.get("reader");
    }

    @Override
    protected void innerToJson(Map<String, Object> json) {
        json.put("startNodeId", startNodeId);
        json.put("query", query.getId());
        json.put("params", params);
        json.put("connector", connector.getId());
        json.put("index", targetIndex);
        json.put("total", total);
        json.put("crc", targetCRC);
        json.put("reader", readerSummery);
    }

    @Override
    public boolean isResumeable() {
        return !isBufferFull();
    }
    
    /**
     * 缓冲区已满
     * 
     * @return 如果工作区已满，或者起始节点的纤程任务数量达到缓冲区大小，则返回true
     */
    private boolean isBufferFull() {
        if (this.getStream().isWorkAreaFull()) {
            return true;
        }
        
        // 起始节点的纤程任务数量达到缓冲区大小时不能继续读
        return this.getStream().fiberTaskCount(startNodeId) >= bufferSize; 
    }

    @Override
    protected void doJob() {
        // With no room, no rows are read; only the state is changed through compareAndSetState.
        if (isBufferFull()) {
            this.compareAndSetState(State.Blocked, State.Running);
        } else {
        
            long start = System.currentTimeMillis();
            // Any failure in opening or reading becomes a DataFlowException for the start node and
            // its params. Elapsed time is added in finally either way.
            try {
                // 阅读器尚未创建时先创建
                prepareReader();
                doRead();
            } catch (Throwable err) {
                String nodeTitle = fiberFlow.getNode(startNodeId).getTitle();
                throw new DataFlowException(startNodeId, nodeTitle, this.query.getInput(), params, err);
            } finally {
                this.getStream().getNodeCounter(startNodeId)
                    .add(System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * Checks for cancellation before each row. A null row marks the end of the data and sets
     * Success. The counter is refreshed only after enqueue, so the saved position covers only
     * queued rows.
     */
    private void doRead() {
        while (!isBufferFull()) {
        	// 检查取消信号
        	SignalManager.checkCancelSignal();
            
            // 读取数据
            Map<String, Object> row = readRow();
            if (row == null) {
            	this.setState(State.Success);
                break;
            }

            FiberTask fiberTask = createFiberTask(row);

            super.enqueue(fiberTask);

            refreshCounter();
        }
    }

    /**
     * total grows when the reader gives no count or runs past it. For example, with no count, the
     * first row turns MIN_VALUE into 1 and each later row adds one. With a count of 10, rows 1 to
     * 10 add nothing.
     */
    private void refreshCounter() {
        targetIndex = index;
        targetCRC = crc.getValue();
        
        if (index > total) {
            total = index;
            this.getStream().getCounter().incTotalCount();
        }
    }

    private FiberTask createFiberTask(Map<String, Object> row) {
        return new FiberTask(this.getStream(), startNodeId, query.getOutput(), row);
    }

    /**
     * Feeds each CRC field into the checksum as its string form in UTF-8, in field order, using
     * "null" for missing values.
     */
    private Map<String, Object> readRow() {
        Map<String, Object> row = reader.read();
        if (row == null)
            return null;

        index++;
        
        for (String field : crcFields) {
            Object value = row.get(field);
            String s = (value == null ? "null" : value.toString());
            crc.update(s.getBytes(D.UTF_8));
        }
        
        return row;
    }

    /**
     * Runs once per reader, on first use and again after close or a restore. The parameters are
     * first narrowed to the query's input type.
     */
    private void prepareReader() {
        if (reader == null) {
            // 新建连接
            cn = connector.getConnection();

            // 按输入数据类型规整参数
            Map<String, Object> params = query.getInput().getDataType().narrow(this.params);
            
            reader = query.invoke(this.getStream(), cn, params, bufferSize);
            readerSummery = reader.toString();
            
            // 必须确保该条件在每次重启后结果一样，否则不可重启
            int total = reader.getTotalCount();
            // A negative count means unknown and is ignored. The first known count sets total and
            // adds it to the stream counter. A different count on a later run throws, because the
            // task cannot resume.
            if (total >= 0) {
                if (this.total < 0) {
                    this.total = total;
                    this.getStream().getCounter().incTotalCount(total);
                } else if (this.total != total) {
                    throw new IscBizException(
                        ResManager.loadKDString("由于源系统端的数据总行数在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。", "StreamTask_0", "isc-iscx-platform-core", new Object[0]));
                }
            }
            
            // Skips rows already processed before the restart, each one updating the CRC. If the
            // source now has fewer rows, the loop stops early.
            while (index < targetIndex && readRow() != null) {
                // 忽略已经处理的行
            }

            // A different CRC means the skipped rows changed, so the task refuses to resume.
            if (crc.getValue() != targetCRC) {
                throw new IscBizException(
                    ResManager.loadKDString("由于源系统端的数据内容在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。", "StreamTask_1", "isc-iscx-platform-core", new Object[0]));
            }
        }
    }

    /**
     * Clears each field before closing it, so a second close does nothing. The connection is
     * closed even if closing the reader throws.
     */
    @Override
    public void close() {
        try {
            ObjectReader<?> reader = this.reader;
            this.reader = null;
            if (reader != null)
                reader.close();
        } finally {
            ConnectionWrapper cn = this.cn;
            this.cn = null;
            if (cn != null)
                cn.close();
        }
    }

    @Override
    public String innerGetContextDigest() {
        return this.query.getInput().digest(params);
    }

    /**
     * Reversed comparison: the task with the higher id sorts first.
     */
    @Override
    public int compareTo(StreamTask o) {
        return Long.compare(o.getId(), this.getId());
    }

}
