/* Stand-in for the ti.imagefactory Titanium module's bootstrap (outside code, not served by any registry):
   it hands the module to the runtime's native script engine, which is not part of this build. */
package ti.imagefactory;

import org.appcelerator.kroll.KrollExternalModule;

public class ImageFactoryBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
