package com.esri.android.geotrigger.internal.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;

/**
 * Legacy GCM registration, through the Google Services Framework's c2dm service instead of Play
 * services. The registration id then arrives at the app as a c2dm REGISTRATION broadcast.
 */
public final class GCMRegistrar {

    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the device has no Google Services Framework.
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * The push token the SDK has stored, or "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        String token = GeotriggerSharedPreferences.getPushToken(context);
        return token == null ? "" : token;
    }

    /**
     * Asks the c2dm service to register this app for the given sender.
     */
    public static void register(Context context, String senderId) {
        Intent intent = new Intent(PortalDevice.ACTION_C2DM_REGISTER);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra(PortalDevice.EXTRA_APP,
                PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra(PortalDevice.EXTRA_SENDER, senderId);
        context.startService(intent);
    }
}
