/*
 * Runs a flow node in batches: `invoke` does no processing itself. It finds the fiber task bound
 * to the execution and passes the execution, with the configured batch size, to the `appendBatch`
 * method of that task's stream work area. Subclasses implement `doBatch`, which receives the
 * stream and a list of `Data` items. Each item pairs a fiber task and execution id with its input
 * map and output map. `compile` is final and empty.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * 批处理插件
 */
public abstract class AbstractBatchApplication implements Application {
	/**
	 * Passed unchanged to `appendBatch` on every invoke; how it limits a batch is decided by the
	 * work area.
	 */
	private int batchSize;
	private DataHandler res;

	protected AbstractBatchApplication(DataHandler res, int batchSize) {
		this.batchSize = batchSize;
		this.res = res;
	}

	@Override
	public final void compile(VariableScope scope) {

	}

	@Override
	public final void invoke(Execution e) {
		FiberTask task = FiberTask.getCurrentTask(e);
		DataStream stream = task.getStream();
		stream.getWorkArea().appendBatch(e, batchSize);
	}

	public DataHandler getDataHandler() {
		return res;
	}

	/**
	 * @param stream 当前数据流
	 * @param datas  数据纤程
	 */
	public abstract void doBatch(DataStream stream, List<Data> datas);

	public final static class Data {
		private FiberTask task;
		private Map<String, Object> input;
		private Map<String, Object> output;
		private String executionId;

		/**
		 * @param executionId 执行号
		 * @param input       输入
		 * @param output      输出，为空时使用新的空集合
		 */
		public Data(FiberTask task, String executionId, Map<String, Object> input, Map<String, Object> output) {
			this.task = task;
			this.executionId = executionId;
			this.input = input;
			// A null output is replaced by a new `HashMap`, and the field is set only here, so
			// `getOutput` never returns null.
			this.output = output != null ? output : new HashMap<String, Object>();
		}

		public String getExecutionId() {
			return executionId;
		}

		public Map<String, Object> getInput() {
			return input;
		}

		public Map<String, Object> getOutput() {
			return output;
		}

		public FiberTask getTask() {
			return task;
		}
	}
}
