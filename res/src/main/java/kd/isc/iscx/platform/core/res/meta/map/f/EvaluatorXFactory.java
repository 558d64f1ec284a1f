/*
 * Chooses the evaluator of a field mapping. A non-null source column always wins. Otherwise a
 * fixed value wrapped in "<%" and "%>" is compiled as a script, and any other text is returned
 * unchanged. Each evaluator reports through runOnSource whether it reads the source record or the
 * assembled target.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.isc.iscb.util.script.Script;

/**
 * Builds the evaluator of a field mapping: a source path (through entries it gives an array of the
 * rows' values), a fixed value, or a "&lt;%...%&gt;" script over "src" (or over "tar", the
 * assembled target, when the script names it).
 */
public final class EvaluatorXFactory {
	/**
	 * Whole-word match: "target" does not count, but the word "tar" anywhere in the script text
	 * does.
	 */
	private static final Pattern TAR = Pattern.compile("\\btar\\b");

	public static EvaluatorX get(String srcColumn, String fixedValue, PropertyAssemblerX assembler) {
		if (srcColumn != null) {
			return new PathEvaluator(srcColumn);
		}
		// E.g. "<%src.qty * 2%>" loses its two-character markers and compiles as "src.qty * 2".
		if (fixedValue.startsWith("<%") && fixedValue.endsWith("%>")) {
			return new ScriptEvaluator(fixedValue.substring(2, fixedValue.length() - 2));
		}
		return new FixedValue(fixedValue);
	}

	private static final class PathEvaluator implements EvaluatorX {
		private final String column;
		private final String[] path;

		private PathEvaluator(String column) {
			this.column = column;
			// E.g. "entries.qty" becomes ["entries", "qty"].
			this.path = column.split("\\.");
		}

		@Override
		public Object eval(Map<String, Object> src) {
			return read(src, 0);
		}

		/**
		 * Maps step by key. A collection reads every row from the same segment and returns an
		 * Object[]; nested entries give nested arrays. Null or any other value before the path
		 * ends gives null. E.g. {entries:[{qty:1},{qty:2}]} with "entries.qty": segment 0 yields
		 * the list, segment 1 sees a Collection, and the result is [1, 2].
		 */
		private Object read(Object value, int from) {
			for (int i = from; i < path.length; i++) {
				if (value instanceof Map) {
					value = ((Map<?, ?>) value).get(path[i]);
				} else if (value instanceof Collection) {
					Object[] rows = ((Collection<?>) value).toArray();
					for (int r = 0; r < rows.length; r++) {
						rows[r] = read(rows[r], i);
					}
					return rows;
				} else {
					return null;
				}
			}
			return value;
		}

		@Override
		public boolean runOnSource() {
			return true;
		}

		@Override
		public String toString() {
			return column;
		}
	}

	private static final class ScriptEvaluator implements EvaluatorX {
		private final String text;
		private final Script script;
		private final String var;

		private ScriptEvaluator(String text) {
			this.text = text;
			this.script = Script.compile(text);
			// Fixed once at compile time; eval binds the passed record under this one name only.
			this.var = TAR.matcher(text).find() ? "tar" : "src";
		}

		@Override
		public Object eval(Map<String, Object> src) {
			Map<String, Object> ctx = new HashMap<String, Object>(2);
			ctx.put(var, src);
			return script.eval(ctx);
		}

		@Override
		public boolean runOnSource() {
			// False for scripts over "tar", so they run after the mappings that read the source.
			return "src".equals(var);
		}

		@Override
		public String toString() {
			return "<%" + text + "%>";
		}
	}

	private static final class FixedValue implements EvaluatorX {
		private final String value;

		private FixedValue(String value) {
			this.value = value;
		}

		@Override
		public Object eval(Map<String, Object> src) {
			// The text is returned as is, with no type conversion.
			return value;
		}

		@Override
		public boolean runOnSource() {
			return true;
		}

		@Override
		public String toString() {
			return "'" + value + "'";
		}
	}
}
