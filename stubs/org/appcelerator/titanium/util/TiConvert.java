/* Stand-in for the Titanium runtime's TiConvert (outside code, not served by any registry):
   turns values that come from scripts (numbers, strings, booleans) into Java types. */
package org.appcelerator.titanium.util;

import java.util.HashMap;

public class TiConvert
{
	/** Booleans as they are, numbers as not zero, "true"/"false" in any case; anything else gives def. */
	public static boolean toBoolean(Object value, boolean def)
	{
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String text = String.valueOf(value);
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.parseBoolean(text);
		}
		return def;
	}

	public static boolean toBoolean(Object value)
	{
		return toBoolean(value, false);
	}

	public static boolean toBoolean(HashMap<String, Object> map, String key)
	{
		return toBoolean(map.get(key));
	}

	/** Numbers and numeric strings; anything else throws NumberFormatException. */
	public static double toDouble(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			return Double.parseDouble(((String) value).trim());
		}
		throw new NumberFormatException("Not a number: " + value);
	}

	public static double toDouble(HashMap<String, Object> map, String key)
	{
		return toDouble(map.get(key));
	}

	public static float toFloat(HashMap<String, Object> map, String key)
	{
		return (float) toDouble(map.get(key));
	}

	public static float toFloat(Object value, float def)
	{
		try {
			return (float) toDouble(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int toInt(HashMap<String, Object> map, String key)
	{
		return (int) toDouble(map.get(key));
	}

	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}

	public static String toString(HashMap<String, Object> map, String key)
	{
		return toString(map.get(key));
	}
}
