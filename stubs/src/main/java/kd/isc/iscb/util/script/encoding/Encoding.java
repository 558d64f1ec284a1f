// Replacement for the base library's compact number encoding.
package kd.isc.iscb.util.script.encoding;

public final class Encoding {
	private static final char[] DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_$".toCharArray();

	/** The value written in base 64 with a letters-first alphabet, most significant digit first. */
	public static String pesudoBase64(long value) {
		StringBuilder sb = new StringBuilder(11);
		do {
			sb.append(DIGITS[(int) (value & 63)]);
			value >>>= 6;
		} while (value != 0);
		return sb.reverse().toString();
	}
}
