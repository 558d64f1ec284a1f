package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

/**
 * Gives the value of one field mapping from a record.
 */
public interface EvaluatorX {
	Object eval(Map<String, Object> src);

	/**
	 * False when the value is computed from the assembled target record, so it must be evaluated
	 * after the mappings that read the source.
	 */
	boolean runOnSource();
}
