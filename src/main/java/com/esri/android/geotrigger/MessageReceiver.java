package com.esri.android.geotrigger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

/**
 * Receives GCM push messages (com.google.android.c2dm.intent.RECEIVE). Each message is passed on
 * as the PUSH_MESSAGE_RECEIVED broadcast, its extras as the data bundle, and handed to
 * handlePushNotification, which posts a notification for a message with text while push
 * notification handling is enabled.
 */
public class MessageReceiver extends BroadcastReceiver {

    public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_PUSH_MESSAGE_RECEIVED =
            "com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED";
    private static final String EXTRA_DATA = "com.esri.android.geotrigger.extra.DATA";
    private static final String CHANNEL_ID = "geotrigger";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_GCM_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Bundle message = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        Bundle extras = new Bundle();
        extras.putBundle(EXTRA_DATA, message);
        GeotriggerUtils.sendScopedBroadcast(context, ACTION_PUSH_MESSAGE_RECEIVED, extras);

        handlePushNotification(context, message.getString("text"), message.getString("sound"),
                message.getString("icon"), message.getString("url"), message.getString("data"));
    }

    /**
     * Posts a message with text as a notification while push notification handling is enabled, with the
     * saved push icon (else the app's icon), the saved push sound and the vibration setting; a url
     * is opened when it is tapped. The channel is needed for the notification to show from API 26.
     */
    protected void handlePushNotification(Context context, String text, String sound, String icon,
                                          String url, String data) {
        if (TextUtils.isEmpty(text) || !GeotriggerSharedPreferences.isPushNotificationHandlingEnabled(context)) {
            return;
        }
        String packageName = context.getPackageName();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Geotrigger",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        String iconName = GeotriggerSharedPreferences.getPushIcon(context);
        int iconId = TextUtils.isEmpty(iconName) ? 0
                : context.getResources().getIdentifier(iconName, "drawable", packageName);
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }

        String soundName = GeotriggerSharedPreferences.getPushSound(context);
        int soundId = TextUtils.isEmpty(soundName) ? 0
                : context.getResources().getIdentifier(soundName, "raw", packageName);
        if (soundId != 0) {
            builder.setSound(Uri.parse("android.resource://" + packageName + "/" + soundId));
        }
        int defaults = GeotriggerSharedPreferences.shouldVibrate(context) ? Notification.DEFAULT_VIBRATE : 0;

        builder.setSmallIcon(iconId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setDefaults(defaults)
                .setAutoCancel(true);

        if (!TextUtils.isEmpty(url)) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, view,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
