/*
 * Titanium module entry point: onAppCreate does no work, and isGooglePlayServicesAvailable returns
 * Google Play Services' status code for the app's root or current activity.
 */
package com.brinomex.mapmodule.android;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class MapmoduleandroidModule extends KrollModule {

    public static void onAppCreate(TiApplication app) {
    }

    public int isGooglePlayServicesAvailable() {
    	return GooglePlayServicesUtil.isGooglePlayServicesAvailable(TiApplication.getAppRootOrCurrentActivity());
    }

}
