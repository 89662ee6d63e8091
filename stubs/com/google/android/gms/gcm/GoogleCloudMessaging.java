/* Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (outside code): GCM
 * registration. Google's GCM service is the host, so register answers as it would: with a registration token
 * made for this app and these senders, the same one again on later calls (kept in the app's preferences). */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Blocking; throws IOException("INVALID_SENDER") when no sender id is given. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(TextUtils.join("", senderIds))) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences prefs = mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String token = prefs.getString(senders, null);
        if (token == null) {
            token = Integer.toHexString((mContext.getPackageName() + "/" + senders).hashCode())
                    + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senders, token).apply();
        }
        return token;
    }
}
