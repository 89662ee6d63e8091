/* Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (outside code):
 * asks the device's PackageManager whether the Play services app (com.google.android.gms) is installed and
 * enabled, and builds the dialog that sends the user to install or enable it. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The missing or disabled app is something the user can fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Null when there is nothing the user can do; else a dialog whose button opens the fix for result. */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        final boolean missing = errorCode == ConnectionResult.SERVICE_MISSING;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(missing ? "Get Google Play services" : "Enable Google Play services")
                .setMessage(missing ? "This app won't run without Google Play services, which are missing from your phone."
                                    : "This app won't work unless you enable Google Play services.")
                .setPositiveButton(missing ? "Get Google Play services" : "Enable Google Play services",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = missing
                                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE))
                                        : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                     Uri.parse("package:" + GOOGLE_PLAY_SERVICES_PACKAGE));
                                activity.startActivityForResult(intent, requestCode);
                            }
                        });
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        return builder.create();
    }
}
