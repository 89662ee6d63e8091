/*
 * Forwards the Kroll external-module bootstrap call to a native method.
 */
package com.brinomex.azurepush;

import org.appcelerator.kroll.KrollExternalModule;

public class AzurePushNotificationsBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
