/* Stand-in for the titutorial.audiorecorder Titanium module (outside code, not served by any registry):
   only what the application calls when it starts. */
package titutorial.audiorecorder;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class AudiorecorderModule extends KrollModule
{
	public static void onAppCreate(TiApplication app)
	{
	}
}
