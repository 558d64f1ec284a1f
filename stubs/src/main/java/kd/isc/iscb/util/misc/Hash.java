// Replacement for the base library's murmur hashes, on commons-codec.
package kd.isc.iscb.util.misc;

import org.apache.commons.codec.digest.MurmurHash3;

import kd.isc.iscb.util.dt.D;

public final class Hash {
	/** The 32-bit murmur hash of the values' texts joined by '|', as 8 hex digits. */
	public static String mur32(Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			sb.append(sb.length() > 0 ? "|" : "").append(v);
		}
		return String.format("%08x", hash(sb.toString()));
	}

	/** The low 24 bits of the murmur hash of s, as 6 hex digits. */
	public static String mur24(String s) {
		return String.format("%06x", hash(s) & 0xFFFFFF);
	}

	private static int hash(String s) {
		return MurmurHash3.hash32x86(String.valueOf(s).getBytes(D.UTF_8));
	}
}
