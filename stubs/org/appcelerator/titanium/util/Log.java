/* Stand-in for the Titanium runtime's older Log (outside code, not served by any registry): writes to android.util.Log. */
package org.appcelerator.titanium.util;

public class Log
{
	public static int d(String tag, String msg) { return android.util.Log.d(tag, msg); }
}
