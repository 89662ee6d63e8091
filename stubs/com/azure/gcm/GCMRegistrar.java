/* Stand-in for the GCM client library's com.azure.gcm.GCMRegistrar (outside code, no registry serves it):
 * registers the app with Google's GCM service. That service is the host, so this answers as it would: with
 * the REGISTRATION broadcast to the app (category: the app's package), carrying the registration id that
 * GCM makes for the app and sender ("error": "INVALID_SENDER" when there is no sender), or, on unregister,
 * carrying "unregistered". */
package com.azure.gcm;

import android.content.Context;
import android.content.Intent;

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
        context.sendBroadcast(answer);
    }

    public static void unregister(Context context) {
        context.sendBroadcast(answer(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** GCM's REGISTRATION broadcast to the app. */
    private static Intent answer(Context context) {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION).addCategory(context.getPackageName())
                .setPackage(context.getPackageName());
    }
}
