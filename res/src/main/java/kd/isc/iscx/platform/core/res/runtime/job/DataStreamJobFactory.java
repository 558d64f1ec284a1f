/*
 * Turns a job's title and param into a DataStreamJob, passing both through unchanged.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataStreamJobFactory implements JobFactory {
	@Override
	public Job create(String title, String param) {
		return new DataStreamJob(title, param);
	}
}
