// Stand-in for the host platform's text resources: returns the given text, formatted with args when given.
package kd.bos.dataentity.resource;

public final class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args.length > 0 ? String.format(text, args) : text;
	}
}
