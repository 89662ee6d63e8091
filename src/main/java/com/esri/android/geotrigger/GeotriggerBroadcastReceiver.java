package com.esri.android.geotrigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.tracking.DefaultTracker;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

/**
 * <p/>Developers may create a broadcast receiver using this class as the base. In the
 * <code>onCreate()</code> method of your activity, call
 * <code>registerReceiver()</code> and pass in this object. Unregister the
 * receiver in the <code>onDestroy()</code> call of the activity.</p>
 * <p/>
 * <pre>
 *         mBroadcastReceiver = new GeotriggerBroadcastReceiver();
 *         IntentFilter iFilter = GeotriggerBroadcastReceiver.getDefaultIntentFilter();
 *         registerReceiver(mBroadcastReceiver, iFilter);
 * </pre>
 * <p/>Override any of the callback methods in this class to dispatch your own events to
 * your activity.</p>
 */
public class GeotriggerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Tag used for the debug logs written when the context does not implement a listener.
     */
    private static final String TAG = "GeotriggerBroadcastReceiver";

    public static final String ACTION_TRACKING_PROFILE_CHANGED = "com.esri.android.geotrigger.action.TRACKING_PROFILE_CHANGED";
    public static final String ACTION_LOCATION_UPLOADED = "com.esri.android.geotrigger.action.LOCATION_UPLOADED";
    public static final String ACTION_SEND_UPDATES_FAIL = "com.esri.android.geotrigger.action.SEND_UPDATES_FAIL";
    public static final String EXTRA_COUNT = "com.esri.android.geotrigger.extra.COUNT";
    public static final String EXTRA_OLD_PROFILE = "com.esri.android.geotrigger.extra.OLD_PROFILE";
    public static final String EXTRA_NEW_PROFILE = "com.esri.android.geotrigger.extra.NEW_PROFILE";

    /**
     * Final, so subclasses change behavior by overriding the protected on* hooks. Actions not
     * listed here are ignored. Every extra is read with a default, so a missing extra never throws
     * here.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (ACTION_TRACKING_PROFILE_CHANGED.equals(intentAction)) {
            String oldProfile = intent.getStringExtra(EXTRA_OLD_PROFILE);
            String newProfile = intent.getStringExtra(EXTRA_NEW_PROFILE);
            onTrackingProfileChange(context, oldProfile, newProfile);
        } else if (GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED.equals(intentAction)) {
            // Null when the intent carries no location extra; the null is passed on as is.
            Location location = intent.getParcelableExtra(GeotriggerUtils.EXTRA_LOCATION);
            // False when absent.
            boolean isOnDemand = intent.getBooleanExtra(GeotriggerUtils.EXTRA_IS_ON_DEMAND, false);
            onLocationUpdate(context, location, isOnDemand);
        } else if (ACTION_LOCATION_UPLOADED.equals(intentAction)) {
            // 0 when the intent has no count extra.
            int numUploaded = intent.getIntExtra(EXTRA_COUNT, 0);
            onLocationUpload(context, numUploaded);
        } else if (ACTION_SEND_UPDATES_FAIL.equals(intentAction)) {
            // This intent carries no extras; only the context is passed on.
            onLocationUploadFail(context);
        } else if ("com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED".equals(intentAction)) {
            // Null when the intent has no data bundle.
            Bundle extras = intent.getBundleExtra("com.esri.android.geotrigger.extra.DATA");
            onPushMessage(context, extras);
        } else if (PortalDevice.ACTION_PUSH_TOKEN_REGISTERED.equals(intentAction)) {
            // Null when the "push_token" extra is missing.
            String pushToken = intent.getStringExtra(PortalDevice.EXTRA_PUSH_TOKEN);
            onPushTokenRegister(context, pushToken);
        } else if (PortalDevice.ACTION_READY.equals(intentAction)) {
            onReady(context);
        } else if (PortalDevice.ACTION_DEVICE_REGISTER_FAIL.equals(intentAction)) {
            onDeviceRegisterFail(context);
        } else if (PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL.equals(intentAction)) {
            String pushToken = intent.getStringExtra(PortalDevice.EXTRA_PUSH_TOKEN);
            onPushTokenRegisterFail(context, pushToken);
        } else if (DefaultTracker.ACTION_CREATING_GEOFENCE.equals(intentAction)) {
            String uuid = intent.getStringExtra(DefaultTracker.EXTRA_GEOFENCE_ID);
            // A missing radius becomes 100.
            float radius = intent.getFloatExtra(DefaultTracker.EXTRA_GEOFENCE_RADIUS, 100f);
            double latitude = intent.getDoubleExtra(DefaultTracker.EXTRA_GEOFENCE_LATITUDE, -200f);
            double longitude = intent.getDoubleExtra(DefaultTracker.EXTRA_GEOFENCE_LONGITUDE, -200f);
            boolean isHop = intent.getBooleanExtra(DefaultTracker.EXTRA_GEOFENCE_IS_HOP, false);
            // missing coordinates default to -200, which is skipped here
            if (latitude >= -90 && longitude >= -180) {
                // Only lower bounds are checked. A latitude of -95 is skipped, but 95 is passed on
                // unchanged.
                onGeofenceCreation(context, uuid, latitude, longitude, radius, isHop);
            }
        } else if (DefaultTracker.ACTION_GEOFENCE_REMOVED.equals(intentAction)) {
            String uuid = intent.getStringExtra(DefaultTracker.EXTRA_GEOFENCE_ID);
            // The uuid may be null if the intent has no geofence id.
            onGeofenceRemoved(context, uuid);
        }
    }

    /**
     * Returns IntentFilter for all Geotrigger actions supported by this broadcast receiver.
     *
     * @return the intent filter
     */
    public static IntentFilter getDefaultIntentFilter() {
        // Lists the same eleven actions that onReceive handles. A new action must be added in both
        // places, or it will either never arrive or arrive and be ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TRACKING_PROFILE_CHANGED);
        intentFilter.addAction(ACTION_LOCATION_UPLOADED);
        intentFilter.addAction(ACTION_SEND_UPDATES_FAIL);
        intentFilter.addAction("com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED");
        intentFilter.addAction(GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED);
        intentFilter.addAction(PortalDevice.ACTION_READY);
        intentFilter.addAction(PortalDevice.ACTION_DEVICE_REGISTER_FAIL);
        intentFilter.addAction(PortalDevice.ACTION_PUSH_TOKEN_REGISTER_FAIL);
        intentFilter.addAction(PortalDevice.ACTION_PUSH_TOKEN_REGISTERED);
        intentFilter.addAction(DefaultTracker.ACTION_CREATING_GEOFENCE);
        intentFilter.addAction(DefaultTracker.ACTION_GEOFENCE_REMOVED);
        return intentFilter;
    }

    /**
     * Callback method is triggered whenever the Geotrigger tracking service has uploaded
     * locations to the Server.
     *
     * @param context          the context of the default <code>onReceive()</code> method
     * @param locationsUpdated the number of locations updated
     */
    protected void onLocationUpload(Context context, int locationsUpdated) {
        // Each default hook works only if the context passed to onReceive implements the matching
        // interface. If it does not, the cast throws ClassCastException, which is caught and
        // logged at debug level. A ClassCastException thrown inside the listener itself is caught
        // and logged the same way.
        try {
            LocationUploadListener listener = (LocationUploadListener) context;
            listener.onLocationUpload(locationsUpdated);
        } catch (ClassCastException e) {
            // the context doesn't implement LocationUploadListener
            GTLog.d(TAG, "Broadcast Received: Locations uploaded.");
        }
    }

    /**
     * Callback method triggered whenever a push message has been received.
     *
     * @param context  the context of the default <code>onReceive()</code> method
     * @param extras the bundle of data that accompanied the push message.
     */
    protected void onPushMessage(Context context, Bundle extras) {
        // Same pattern: delivered only if the context implements PushMessageListener.
        try {
            PushMessageListener listener = (PushMessageListener) context;
            listener.onPushMessage(extras);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Push message received.");
        }
    }

    /**
     * Callback method triggered whenever a GCM (Google Cloud Messaging) push token has been received.
     *
     * @param context   the context of the default <code>onReceive()</code> method
     * @param pushToken the pushToken that was registered
     */
    protected void onPushTokenRegister(Context context, String pushToken) {
        // Delivered only if the context implements PushTokenRegisterListener; otherwise just
        // logged.
        try {
            PushTokenRegisterListener listener = (PushTokenRegisterListener) context;
            listener.onPushTokenRegister(pushToken);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Device registered for GCM.");
        }
    }

    /**
     * Callback method triggered whenever the Geotrigger SDK completes all initialization procedures
     * (so long as all initialization procedures were successful) and is ready to be used.
     *
     * @param context the context of the default <code>onReceive()</code> method
     */
    protected void onReady(Context context) {
        // Delivered only if the context implements ReadyListener.
        try {
            ReadyListener listener = (ReadyListener) context;
            listener.onReady();
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Device registered.");
        }
    }

    /**
     * Callback method triggered whenever there is a failure while attempting to register the
     * device with the Geotrigger Service.
     *
     * @param context the context of the default <code>onReceive()</code> method
     */
    protected void onDeviceRegisterFail(Context context) {
        // Delivered only if the context implements DeviceRegisterFailListener.
        try {
            DeviceRegisterFailListener listener = (DeviceRegisterFailListener) context;
            listener.onDeviceRegisterFail();
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Device registration failed.");
        }
    }

    /**
     * Callback method triggered whenever there is a failure while attempting to upload location
     * updates to the Geotrigger Service.
     *
     * @param context the context of the default <code>onReceive()</code> method
     */
    protected void onLocationUploadFail(Context context) {
        // Delivered only if the context implements LocationUploadFailListener.
        try {
            LocationUploadFailListener listener = (LocationUploadFailListener) context;
            listener.onLocationUploadFail();
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Location upload failed.");
        }
    }

    /**
     * Callback method triggered whenever there is a failure while attempting to register a GCM token
     *
     * @param context   the context of the default <code>onReceive()</code> method
     * @param pushToken the push token that failed to be registered
     */
    protected void onPushTokenRegisterFail(Context context, String pushToken) {
        // Delivered only if the context implements PushTokenRegisterFailListener. The token may be
        // null.
        try {
            PushTokenRegisterFailListener listener = (PushTokenRegisterFailListener) context;
            listener.onPushTokenRegisterFail(pushToken);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: GCM registration failed.");
        }
    }

    /**
     * Callback method triggered whenever the device's location changes.
     *
     * @param context    the context of the default <code>onReceive()</code> method
     * @param location   the device's new location
     * @param isOnDemand true or false depending on whether this was an on-demand location update.
     */
    protected void onLocationUpdate(Context context, Location location, boolean isOnDemand) {
        // Delivered only if the context implements LocationUpdateListener. The location may be
        // null.
        try {
            LocationUpdateListener listener = (LocationUpdateListener) context;
            listener.onLocationUpdate(location, isOnDemand);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Location changed.");
        }
    }

    /**
     * Callback method triggered whenever the tracking service's {@linkplain TrackingProfile} 
     * changes.
     *
     * @param context    the context of the default <code>onReceive()</code> method
     * @param oldProfile the name of the tracking profile that was previously being used
     * @param newProfile the name of the tracking profile that is now being used
     */
    protected void onTrackingProfileChange(Context context, String oldProfile, String newProfile) {
        // Delivered only if the context implements TrackingProfileChangeListener. Either profile
        // name may be null if its extra was missing.
        try {
            TrackingProfileChangeListener listener = (TrackingProfileChangeListener) context;
            listener.onTrackingProfileChange(oldProfile, newProfile);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Tracking profile changed.");
        }
    }

    /**
     * Callback method triggered whenever a new geofence has been created.
     *
     * @param context   the context of the default <code>onReceive()</code> method
     * @param triggerID the identifier of the new geofence
     * @param latitude  the latitude of the new geofence
     * @param longitude the longitude of the new geofence
     * @param radius    the radius of the new geofence
     * @param hop       whether the fence being created is a hop fence
     */
    protected void onGeofenceCreation(Context context, String triggerID, double latitude, double longitude, float radius, boolean hop) {
        // Delivered only if the context implements GeofenceCreationListener. It is reached only
        // after onReceive's coordinate lower-bound check.
        try {
            GeofenceCreationListener listener = (GeofenceCreationListener) context;
            listener.onGeofenceCreated(triggerID, latitude, longitude, radius, hop);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Geofence creation.");
        }
    }

    /**
     * Callback method is triggered whenever a geofence has been removed.
     *
     * @param context   the context of the default <code>onReceive()</code> method
     * @param triggerID the identifier of the geofence that was removed
     */
    protected void onGeofenceRemoved(Context context, String triggerID) {
        // Delivered only if the context implements GeofenceRemovalListener.
        try {
            GeofenceRemovalListener listener = (GeofenceRemovalListener) context;
            listener.onGeofenceRemoved(triggerID);
        } catch (ClassCastException e) {
            GTLog.d(TAG, "Broadcast Received: Geofence creation.");
        }
    }

    /**
     * This class is called whenever locations have been uploaded to the Geotrigger service.
     */
    public interface LocationUploadListener {
        /**
         * Called whenever the location upload intent is received.
         *
         * @param locationsUpdated the number of locations that were uploaded
         */
        void onLocationUpload(int locationsUpdated);
    }

    /**
     * This class is called whenever a push message is received.
     */
    public interface PushMessageListener {
        /**
         * Called whenever the push notification intent is received.
         * The extras parameter is whatever data attachments were contained in the push notification
         *
         * @param extras the data attachments of the push notification
         */
        void onPushMessage(Bundle extras);
    }

    /**
     * This class is called whenever a GCM registration is performed.
     */
    public interface PushTokenRegisterListener {
        /**
         * Called whenever the registration intent is received.
         *
         * @param pushToken the push token to be registered
         */
        void onPushTokenRegister(String pushToken);
    }

    /**
     * This class is called once initialization of the Geotrigger SDK is completed.
     */
    public interface ReadyListener {
        /**
         * Called when the ready event is triggered.
         */
        void onReady();
    }

    /**
     * This class is called when device registration is failed.
     */
    public interface DeviceRegisterFailListener {
        /**
         * Called when the registration fail event is triggered.
         */
        void onDeviceRegisterFail();
    }

    /**
     * This class is called when location upload fails.
     */
    public interface LocationUploadFailListener {
        /**
         * Called whenever there is a location upload failure.
         */
        void onLocationUploadFail();
    }

    /**
     * This class is called when GCM registration fails.
     */
    public interface PushTokenRegisterFailListener {
        /**
         * Called whenever there is a GCM registration failure.
         *
         * @param pushToken the push token that was attempted to be registered
         */
        void onPushTokenRegisterFail(String pushToken);
    }

    /**
     * This class is called when the device location changes.
     */
    public interface LocationUpdateListener {
        /**
         * Called whenever a new location is received by the Geotrigger SDK.
         *
         * @param location   the new location received
         * @param isOnDemand true or false depending on whether this was an on-demand location update.
         */
        void onLocationUpdate(Location location, boolean isOnDemand);
    }

    /**
     * This class is called when the tracking profile is changed.
     */
    public interface TrackingProfileChangeListener {
        /**
         * Called whenever the tracking profile changes.
         *
         * @param oldProfile previous tracking profile
         * @param newProfile current tracking profile
         */
        void onTrackingProfileChange(String oldProfile, String newProfile);
    }

    /**
     * This class is called whenever a geofence is created by the Geotrigger SDK.
     */
    public interface GeofenceCreationListener {
        /**
         * Called whenever a geofence is activated in the system.
         *
         * @param triggerID the identifier of the trigger
         * @param latitude  the latitude of the brand new geofence
         * @param longitude the longitude of the brand new geofence
         * @param radius    the radius of the new geofence
         * @param hop       whether this geofence is a hop fence
         */
        void onGeofenceCreated(String triggerID, double latitude, double longitude, float radius,
                               boolean hop);
    }

    /**
     * This class is called whenever a geofence is removed by the Geotrigger SDK.
     */
    public interface GeofenceRemovalListener {
        /**
         * Called whenever a geofence is removed.
         *
         * @param triggerId the identifier of the trigger for the removed geofence
         */
        void onGeofenceRemoved(String triggerId);
    }
}
