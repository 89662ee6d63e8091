/* Stand-in for the titutorial.audiorecorder Titanium module's bootstrap (outside code, not served by any registry):
   it hands the module to the runtime's native script engine, which is not part of this build. */
package titutorial.audiorecorder;

import org.appcelerator.kroll.KrollExternalModule;

public class AudiorecorderBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
