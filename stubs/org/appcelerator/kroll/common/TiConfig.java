/* Stand-in for the Titanium runtime's TiConfig (outside code, not served by any registry): the debug-log switch. */
package org.appcelerator.kroll.common;

public class TiConfig
{
	public static boolean LOGD = false;
}
