/* Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (outside code, no
 * registry serves it): the receiver that the app declares for GCM's RECEIVE and REGISTRATION broadcasts.
 * It hands each broadcast on, as the same intent, to the app's service that extends this library's
 * GCMBaseIntentService directly (found through the package manager), and to no other library's. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context.getPackageName(), serviceName(context)));
    }

    /** The library's base service that the app's service extends. */
    protected Class<?> baseService() {
        return GCMBaseIntentService.class;
    }

    private String serviceName(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (Class.forName(service.name, false, context.getClassLoader()).getSuperclass() == baseService()) {
                        return service.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No service extending " + baseService().getName()
                + " is declared in the manifest of " + context.getPackageName());
    }
}
