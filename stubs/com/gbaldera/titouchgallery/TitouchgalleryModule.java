/* Stand-in for the com.gbaldera.titouchgallery Titanium module (outside code, not served by any registry):
   only what the application calls when it starts. */
package com.gbaldera.titouchgallery;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TitouchgalleryModule extends KrollModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
