// Replacement for the base library's value conversions.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class D {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** The text of a value; null for null or blank. */
	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		return s.trim().isEmpty() ? null : s;
	}

	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		String s = s(o);
		if (s == null) {
			return 0;
		}
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	public static int i(Object o) {
		return (int) l(o);
	}

	/** True for true, a non-zero number, "1" and "true". */
	public static boolean x(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = s(o);
		return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
	}

	public static Timestamp t(Object o) {
		if (o instanceof Timestamp) {
			return (Timestamp) o;
		}
		if (o instanceof Date) {
			return new Timestamp(((Date) o).getTime());
		}
		if (o instanceof Number) {
			return new Timestamp(((Number) o).longValue());
		}
		String s = s(o);
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.matches("-?\\d+")) {
			return new Timestamp(Long.parseLong(s));
		}
		if (s.length() == 10) {
			s += " 00:00:00";
		}
		return Timestamp.valueOf(s.replace('T', ' '));
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
