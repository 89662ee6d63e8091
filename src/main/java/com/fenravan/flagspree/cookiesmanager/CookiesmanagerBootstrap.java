/*
 * Kroll calls this to load the cookies module; bootstrap hands setup to a native method.
 */
package com.fenravan.flagspree.cookiesmanager;

import org.appcelerator.kroll.KrollExternalModule;

public class CookiesmanagerBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();

}
