/*
 * Entry point Kroll calls to load this module; bootstrap hands setup to a native method.
 */
package alvevex.android;

import org.appcelerator.kroll.KrollExternalModule;

public class AlvevexBootstrap implements KrollExternalModule {
	
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
	
}
