/* Stand-in for the Titanium runtime's KrollDict (outside code, not served by any registry):
   the map of named values passed between the script layer and native code, with the typed getters the project calls. */
package org.appcelerator.kroll;

import java.util.HashMap;

import org.appcelerator.titanium.util.TiConvert;

public class KrollDict extends HashMap<String, Object>
{
	public String getString(String key)
	{
		return TiConvert.toString(get(key));
	}

	public double getDouble(String key)
	{
		return TiConvert.toDouble(get(key));
	}

	/** A script array arrives as Object[]; each element is turned into its string. Null when absent. */
	public String[] getStringArray(String key)
	{
		Object value = get(key);
		if (!(value instanceof Object[])) {
			return null;
		}
		Object[] items = (Object[]) value;
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = TiConvert.toString(items[i]);
		}
		return result;
	}
}
