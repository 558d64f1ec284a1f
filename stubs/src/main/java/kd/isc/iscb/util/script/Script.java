// Replacement for the base library's script engine, on Rhino.
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaMap;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Reference;

/**
 * A compiled script; one instance may be evaluated from several threads, each eval in its own scope. Java maps are
 * read and written as objects, Java lists as arrays, script contexts through Context.get; what the script writes
 * into maps and returns comes back as plain Java values (see toJava).
 */
public final class Script {
	private static final String DEADLINE = "$deadline";

	private static final WrapFactory WRAP = new WrapFactory() {
		{
			setJavaPrimitiveWrap(false);
		}

		@Override
		public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object obj, Class<?> type) {
			if (obj instanceof Map) {
				return new NativeJavaMap(scope, obj) {
					@Override
					@SuppressWarnings("unchecked")
					public void put(String name, Scriptable start, Object value) {
						((Map<String, Object>) javaObject).put(name, toJava(value));
					}
				};
			}
			if (obj instanceof kd.isc.iscb.util.script.context.Context) {
				return new NativeJavaObject(scope, obj, type) {
					@Override
					public Object get(String name, Scriptable start) {
						return Context.javaToJS(((kd.isc.iscb.util.script.context.Context) javaObject).get(name), this);
					}
				};
			}
			return super.wrapAsJavaObject(cx, scope, obj, type);
		}
	};

	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			return featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, featureIndex);
		}

		@Override
		protected void onContextCreated(Context cx) {
			super.onContextCreated(cx);
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setOptimizationLevel(-1);
			cx.setInstructionObserverThreshold(10000);
			cx.setWrapFactory(WRAP);
		}

		@Override
		protected void observeInstructionCount(Context cx, int instructionCount) {
			Long deadline = (Long) cx.getThreadLocal(DEADLINE);
			if (deadline != null && System.currentTimeMillis() > deadline) {
				throw new IscBizException("Script timed out.");
			}
		}
	};

	/** Standard objects, sealed and shared by every eval scope. */
	private static final ScriptableObject SHARED;

	static {
		try (Context cx = FACTORY.enterContext()) {
			SHARED = cx.initStandardObjects(null, true);
		}
	}

	private final org.mozilla.javascript.Script compiled;
	private final Map<String, Object> constants = new HashMap<String, Object>();
	private final List<String> references = new ArrayList<String>();
	private volatile int timeout;

	private Script(String text, Map<String, Object> ctx) {
		this.compiled = text == null || text.trim().isEmpty() ? null : compile0(text);
		if (ctx != null) {
			for (Map.Entry<String, Object> e : ctx.entrySet()) {
				if (e.getValue() instanceof Reference) {
					references.add(((Reference) e.getValue()).getName());
				} else {
					constants.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/** A script ending with a top-level `return` is compiled again as a function body. */
	private static org.mozilla.javascript.Script compile0(String text) {
		try (Context cx = FACTORY.enterContext()) {
			try {
				return cx.compileString(text, "script", 1, null);
			} catch (EvaluatorException e) {
				try {
					return cx.compileString("(function(){" + text + "\n})()", "script", 1, null);
				} catch (EvaluatorException ignored) {
					throw e;
				}
			}
		}
	}

	public static Script compile(String text) {
		return new Script(text, null);
	}

	public static Script compile(String text, Map<String, Object> ctx) {
		return new Script(text, ctx);
	}

	public static Object parseJson(String json) {
		return Json.toObject(json);
	}

	public void setTimeout(int ms) {
		this.timeout = ms;
	}

	public Object eval(Map<String, Object> ctx) {
		if (compiled == null) {
			return null;
		}
		try (Context cx = FACTORY.enterContext()) {
			Scriptable scope = cx.newObject(SHARED);
			scope.setPrototype(SHARED);
			scope.setParentScope(null);
			for (String name : references) {
				scope.put(name, scope, null);
			}
			bind(scope, constants);
			bind(scope, ctx);
			Object outer = cx.getThreadLocal(DEADLINE);
			int ms = timeout;
			if (ms > 0) {
				cx.putThreadLocal(DEADLINE, System.currentTimeMillis() + ms);
			}
			try {
				return toJava(compiled.exec(cx, scope));
			} finally {
				if (ms > 0) {
					if (outer == null) {
						cx.removeThreadLocal(DEADLINE);
					} else {
						cx.putThreadLocal(DEADLINE, outer);
					}
				}
			}
		}
	}

	private static void bind(Scriptable scope, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			scope.put(e.getKey(), scope, Context.javaToJS(e.getValue(), scope));
		}
	}

	/**
	 * Strings, booleans, numbers (whole: Integer within int, else Long; otherwise Double), arrays => List, objects
	 * => Map, dates => Date, Java objects unwrapped, undefined => null.
	 */
	static Object toJava(Object v) {
		if (v instanceof Wrapper) {
			return ((Wrapper) v).unwrap();
		}
		if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) {
			return null;
		}
		if (v instanceof CharSequence) {
			return v.toString();
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d != Math.rint(d) || d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
				return v;
			}
			return d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) d) : (Object) Long.valueOf((long) d);
		}
		if (v instanceof NativeArray) {
			NativeArray a = (NativeArray) v;
			List<Object> list = new ArrayList<Object>((int) a.getLength());
			for (int i = 0; i < a.getLength(); i++) {
				list.add(toJava(ScriptableObject.getProperty(a, i)));
			}
			return list;
		}
		if (v instanceof NativeObject) {
			NativeObject o = (NativeObject) v;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Object id : o.getIds()) {
				Object value = id instanceof Integer ? ScriptableObject.getProperty(o, (Integer) id) : ScriptableObject.getProperty(o, (String) id);
				map.put(String.valueOf(id), toJava(value));
			}
			return map;
		}
		if (v instanceof Scriptable && "Date".equals(((Scriptable) v).getClassName())) {
			return Context.jsToJava(v, Date.class);
		}
		return v;
	}
}
