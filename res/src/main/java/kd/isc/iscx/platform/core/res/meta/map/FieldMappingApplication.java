/*
 * Maps one source record onto a target map by running a field mapping's entries in two passes. The
 * first pass evaluates the entries from getMappingBeforeAssembling against the source record. The
 * second pass evaluates the entries from getMappingAfterAssembling against the partly filled
 * target itself. Each entry pairs an evaluator and an assembler with an optional value converter
 * and an optional aggregation. Failures from both passes are gathered in one list and handed to
 * DataCopyMapping.handleErrors at the end, so one bad field does not stop the rest. Converter
 * results are memoised in a LocalCache keyed by value text and converter.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractMappingApplication;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

public class FieldMappingApplication extends AbstractMappingApplication {
	/**
	 * Kept with its concrete type so the static mapping code can read both entry lists; the same
	 * object is also given to the superclass.
	 */
	private FieldMapping res;

	protected FieldMappingApplication(FieldMapping res, Connector srcConnector, Connector tarConnector) {
		super(res, srcConnector, tarConnector);
		this.res = res;
	}

	@Override
	protected void invoke(Execution e, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src, Map<String, Object> tar) {
		// The cache belongs to the current task's stream, so converted values are reused across
		// every record that stream processes.
		LocalCache<Object, Object> cache = FiberTask.getCurrentTask(e).getStream().getCache();
		doMapping(res, cache, srcConn, tarConn, src, tar);
	}

	public static Map<String, Object> mapping(FieldMapping res, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src) {
		// Outside a job, each call gets its own new cache, so nothing is reused between calls.
		LocalCache<Object, Object> cache = new LocalCache<Object, Object>(1024);
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		doMapping(res, cache, srcConn, tarConn, src, tar);
		return tar;
	}

	private static void doMapping(FieldMapping res, LocalCache<Object, Object> cache, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> src, Map<String, Object> tar) {
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		// Source entries must run first, because the after-assembling entries read values that
		// this pass has already written into tar.
		evalOnSource(res, cache, srcConn, src, tarConn, tar, errors);
		evalOnTargets(res, cache, srcConn, tarConn, tar, errors);
		DataCopyMapping.handleErrors(errors);
	}

	private static void evalOnTargets(FieldMapping res, LocalCache<Object, Object> cache, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Map<String, Object> tar, List<IscBizException> errors) {
		for (Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : res.getMappingAfterAssembling()) {
			// tar is passed both as the evaluator's input and as the output, so these entries
			// derive fields from the target built so far.
			execMapping(cache, srcConn, tar, tarConn, tar, p, errors);
		}
	}

	private static void evalOnSource(FieldMapping res, LocalCache<Object, Object> cache, ConnectionWrapper srcConn, Map<String, Object> src, ConnectionWrapper tarConn, Map<String, Object> tar, List<IscBizException> errors) {
		for (Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p : res.getMappingBeforeAssembling()) {
			execMapping(cache, srcConn, src, tarConn, tar, p, errors);
		}
	}

	private static void execMapping(LocalCache<Object, Object> cache, ConnectionWrapper srcConn, Map<String, Object> src, ConnectionWrapper tarConn, Map<String, Object> tar, Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation> p, List<IscBizException> errors) {
		PropertyAssemblerX a = p.getA();
		EvaluatorX e = p.getB();
		try {
			AbstractValueConverter rule = p.getC();
			Aggregation ag = p.getD();
			Object value = e.eval(src);
			// With no aggregation, only the converter applies, and convert returns the value
			// unchanged when rule is null. With an aggregation but no rule, only calc applies.
			// With both, runAt decides the order: BEFORE_VALUE_CONVERT aggregates the raw value
			// and then converts it, and any other setting converts first and aggregates after.
			if (ag == null) {
				value = convert(cache, srcConn, tarConn, a, value, rule, errors, e);
			} else {
				if (rule == null) {
					value = ag.calc(value, src);
				} else if (ag.runAt() == Aggregation.RunAt.BEFORE_VALUE_CONVERT) {
					value = ag.calc(value, src);
					value = convert(cache, srcConn, tarConn, a, value, rule, errors, e);
				} else {
					value = convert(cache, srcConn, tarConn, a, value, rule, errors, e);
					value = ag.calc(value, src);
				}
			}
			// A failed conversion has already been recorded in errors, and the field is still set,
			// to null.
			a.set(tar, value);
		} catch (Exception err) {
			// Any exception in this entry becomes an error naming the evaluator and the assembler,
			// and is queued rather than thrown, so the remaining entries still run.
			String message = String.format(ResManager.loadKDString("字段映射失败，字段：%1$s -> %2$s。原因：%3$s", "FieldMappingApplication_2", "isc-iscx-platform-core", new Object[0]), e, a, StringUtil.getCascadeMessage(err));
			errors.add(new IscBizException(message, err));
		}
	}

	private static Object convert(LocalCache<Object, Object> cache, ConnectionWrapper srcConn, ConnectionWrapper tarConn, PropertyAssemblerX p, Object value, AbstractValueConverter rule, List<IscBizException> errors, EvaluatorX e) {
		if (rule == null) {
			return value;
		}
		// Arrays are converted element by element through convert, so nested arrays recurse. The
		// elements are overwritten in the same array that eval returned.
		if (value instanceof Object[]) {
			return convertArray(cache, srcConn, tarConn, p, (Object[]) value, rule, errors, e);
		}
		return convertValue(cache, srcConn, tarConn, p, value, rule, errors, e);
	}

	private static Object convertArray(LocalCache<Object, Object> cache, ConnectionWrapper srcConn, ConnectionWrapper tarConn, PropertyAssemblerX p, Object[] values, AbstractValueConverter rule, List<IscBizException> errors, EvaluatorX e) {
		for (int i = 0; i < values.length; i++) {
			values[i] = convert(cache, srcConn, tarConn, p, values[i], rule, errors, e);
		}
		return values;
	}

	private static Object convertValue(LocalCache<Object, Object> cache, ConnectionWrapper srcConn, ConnectionWrapper tarConn, PropertyAssemblerX p, Object value, AbstractValueConverter rule, List<IscBizException> errors, EvaluatorX e) {
		// results (including failures) are cached per value text and converter
		Pair<String, AbstractValueConverter> key = new Pair<String, AbstractValueConverter>(D.s(value), rule);
		Object tar = cache.get(key);
		// A converter that returns null is run again on every lookup, since a null entry reads the
		// same as a miss.
		if (tar == null) {
			tar = innerRunRule(rule, srcConn, tarConn, value, p, e);
			cache.put(key, tar);
		}
		// A cached failure is added to this record's errors only once, even when several fields or
		// array elements hit it, and the field gets null.
		if (tar instanceof IscBizException) {
			if (!errors.contains(tar)) {
				errors.add((IscBizException) tar);
			}
			return null;
		}
		// An empty-string result is treated as no value.
		return "".equals(tar) ? null : tar;
	}

	private static Object innerRunRule(AbstractValueConverter rule, ConnectionWrapper srcConn, ConnectionWrapper tarConn, Object value, PropertyAssemblerX p, EvaluatorX e) {
		try {
			return rule.cast(srcConn, tarConn, value);
		} catch (Exception err) {
			// The error is returned as the result instead of being thrown, so convertValue can
			// cache it and report it.
			return DataCopyMapping.wrapException(p, e, value, err);
		}
	}
}
