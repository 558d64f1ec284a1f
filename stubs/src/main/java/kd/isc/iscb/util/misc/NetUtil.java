// Replacement for the base library's network helper.
package kd.isc.iscb.util.misc;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetUtil {
	/** This process on this host, e.g. "1234@myhost". */
	public static String getServerId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
