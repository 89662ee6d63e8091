/* Stand-in for the facebook (sign-in) Titanium module's bootstrap (outside code, not served by any registry):
   it hands the module to the runtime's native script engine, which is not part of this build. */
package facebook;

import org.appcelerator.kroll.KrollExternalModule;

public class FacebookBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
