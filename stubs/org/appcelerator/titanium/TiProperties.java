/* Stand-in for the Titanium runtime's application properties (outside code, not served by any registry):
   named values kept in the app's preferences, so they outlive the process. */
package org.appcelerator.titanium;

import android.content.Context;
import android.content.SharedPreferences;

public class TiProperties
{
	private final SharedPreferences preferences;

	public TiProperties(Context context)
	{
		preferences = context.getSharedPreferences("titanium", Context.MODE_PRIVATE);
	}

	public int getInt(String key, int def)
	{
		return preferences.getInt(key, def);
	}

	public String getString(String key, String def)
	{
		return preferences.getString(key, def);
	}

	public void setInt(String key, int value)
	{
		preferences.edit().putInt(key, value).commit();
	}

	public void setString(String key, String value)
	{
		preferences.edit().putString(key, value).commit();
	}
}
