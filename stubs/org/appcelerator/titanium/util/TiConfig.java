/* Stand-in for the Titanium runtime's older TiConfig (outside code, not served by any registry): the debug-log switch. */
package org.appcelerator.titanium.util;

public class TiConfig
{
	public static boolean LOGD = false;
}
