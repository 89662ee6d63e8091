/* Stand-in for the com.rkam.swiperefreshlayout Titanium module's bootstrap (outside code, not served by any registry):
   it hands the module to the runtime's native script engine, which is not part of this build. */
package com.rkam.swiperefreshlayout;

import org.appcelerator.kroll.KrollExternalModule;

public class SwiperefreshlayoutBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
	}
}
