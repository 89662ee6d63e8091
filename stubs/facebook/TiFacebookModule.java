/* Stand-in for the facebook (sign-in) Titanium module (outside code, not served by any registry):
   only what the application calls when it starts. */
package facebook;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class TiFacebookModule extends KrollModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
