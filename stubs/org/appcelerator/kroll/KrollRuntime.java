/* Stand-in for the Titanium runtime's KrollRuntime (outside code, not served by any registry):
   the script runtime the application starts once; there is no script engine here. */
package org.appcelerator.kroll;

import android.content.Context;

public class KrollRuntime
{
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime)
	{
		instance = runtime;
	}

	public static KrollRuntime getInstance()
	{
		return instance;
	}
}
