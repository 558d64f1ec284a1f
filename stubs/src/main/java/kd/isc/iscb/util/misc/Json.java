// Replacement for the base library's JSON helper, on Gson.
package kd.isc.iscb.util.misc;

import java.sql.Timestamp;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

public final class Json {
	// Whole numbers come back as Long; dates are written as Timestamp text, which D.t reads back.
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.registerTypeHierarchyAdapter(Date.class,
					(JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(new Timestamp(d.getTime()).toString()))
			.create();

	public static String toString(Object o) {
		return GSON.toJson(o);
	}

	/** Maps, lists, strings, Long, Double, Boolean or null. */
	public static Object toObject(String json) {
		return json == null ? null : GSON.fromJson(json, Object.class);
	}
}
