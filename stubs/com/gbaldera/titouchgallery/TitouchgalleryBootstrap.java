/* Stand-in for the com.gbaldera.titouchgallery Titanium module's bootstrap (outside code, not served by any registry):
   it hands the module to the runtime's native script engine, which is not part of this build. */
package com.gbaldera.titouchgallery;

import org.appcelerator.kroll.KrollExternalModule;

public class TitouchgalleryBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
