package com.brinomex.mapmodule.android;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Mapmoduleandroid", id="com.brinomex.mapmodule.android")
public class MapmoduleandroidModule extends KrollModule {

    public static void onAppCreate(TiApplication app) {
    }

    /**
     * Returns the ConnectionResult status code, which is ConnectionResult.SUCCESS when Play
     * services are usable.
     */
    @Kroll.method
    public int isGooglePlayServicesAvailable() {
    	return GooglePlayServicesUtil.isGooglePlayServicesAvailable(TiApplication.getAppRootOrCurrentActivity());
    }

}
