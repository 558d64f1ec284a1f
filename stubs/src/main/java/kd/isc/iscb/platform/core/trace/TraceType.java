// Replacement for the base library's trace helper: only the elapsed-time text.
package kd.isc.iscb.platform.core.trace;

public final class TraceType {
	/** E.g. 350 => "350ms", 1500 => "1.5s", 125000 => "2m5s", 3725000 => "1h2m5s". */
	public static String getTime(int ms) {
		if (ms < 1000) {
			return ms + "ms";
		}
		if (ms < 60000) {
			return ms / 1000 + "." + ms % 1000 / 100 + "s";
		}
		int s = ms / 1000;
		return (s >= 3600 ? s / 3600 + "h" : "") + s % 3600 / 60 + "m" + s % 60 + "s";
	}
}
