package alvevex.android;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the modules.
 */
public class CommonUtilities {

	/**
	 * The object as a map for fireEvent: nested objects become maps, arrays Object[], and JSON null
	 * becomes null.
	 */
	public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(json.get(key)));
		}
		return map;
	}

	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] list = new Object[array.length()];
			for (int i = 0; i < array.length(); i++) {
				list[i] = fromJson(array.get(i));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
