package app.util;

import org.json.JSONObject;

public final class JsonUtils {

	private JsonUtils() {}

	/**
	 * True when the key is present and not JSON null.
	 */
	public static boolean hasValue(JSONObject jo, String key) {
		return jo.has(key) && !jo.isNull(key);
	}
}
