/* Stand-in for the com.rkam.swiperefreshlayout Titanium module (outside code, not served by any registry):
   only what the application calls when it starts. */
package com.rkam.swiperefreshlayout;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class SwiperefreshlayoutModule extends KrollModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
