/*
 * Hands the Titanium module bootstrap straight to a native method.
 */
package com.brinomex.mapmodule.android;

import org.appcelerator.kroll.KrollExternalModule;

public class MapmoduleandroidBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}
	
    private native void nativeBootstrap();
}
