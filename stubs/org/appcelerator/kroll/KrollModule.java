/* Stand-in for the Titanium runtime's KrollModule (outside code, not served by any registry):
   a proxy that the script layer uses as a module; also keeps the custom module infos the application registers. */
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KrollModule extends KrollProxy
{
	private static final List<KrollModuleInfo> customModuleInfos = Collections.synchronizedList(new ArrayList<KrollModuleInfo>());

	public static void addCustomModuleInfo(KrollModuleInfo info)
	{
		customModuleInfos.add(info);
	}

	/** The infos in the order they were added (a second add of the same id is kept as a second entry). */
	public static List<KrollModuleInfo> getCustomModuleInfoList()
	{
		return new ArrayList<KrollModuleInfo>(customModuleInfos);
	}
}
