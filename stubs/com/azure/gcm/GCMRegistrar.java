/* Stand-in for the GCM client library's com.azure.gcm.GCMRegistrar (outside code, no registry serves it):
 * registers the app with Google's GCM service. That service is the host, so this answers as it would: it
 * starts the app's service that extends com.azure.gcm.GCMBaseIntentService (found through the package
 * manager) with a REGISTRATION intent carrying the registration id that GCM makes for the app and sender
 * ("error": "INVALID_SENDER" when there is no sender), or, on unregister, carrying "unregistered". */
package com.azure.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent answer = answer(context);
        try {
            answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
                    GoogleCloudMessaging.getInstance(context).register(senderIds));
        } catch (IOException e) {
            answer.putExtra(GCMBaseIntentService.EXTRA_ERROR, e.getMessage());
        }
        context.startService(answer);
    }

    public static void unregister(Context context) {
        context.startService(answer(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** A REGISTRATION intent for the app's service that extends GCMBaseIntentService. */
    private static Intent answer(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    Class<?> clazz = Class.forName(service.name, false, context.getClassLoader());
                    if (GCMBaseIntentService.class.isAssignableFrom(clazz)) {
                        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                                .setClassName(context.getPackageName(), service.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No service extending " + GCMBaseIntentService.class.getName()
                + " is declared in the manifest of " + context.getPackageName());
    }
}
