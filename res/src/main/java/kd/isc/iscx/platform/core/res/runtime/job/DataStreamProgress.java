package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * Saves a running stream's state at each check point, until the stream no longer runs.
 */
public class DataStreamProgress implements Task {
	private final DataStreamJob job;

	public DataStreamProgress(DataStreamJob job) {
		this.job = job;
	}

	@Override
	public String getId() {
		return job.getOwnerId() + "/progress";
	}

	@Override
	public void run() {
		DataStream stream = job.getStream();
		// refresh writes only while the stored state is still R, so the final state is never
		// overwritten.
		if (stream.getWorkArea().isRunning() && DataStreamState.refresh(stream)) {
			ScheduleManager.submit(this, stream.getDataFlow().getCheckPoint());
		}
	}
}
