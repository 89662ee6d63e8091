package com.esri.android.geotrigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.gcm.GCMRegistrar;
import com.esri.android.geotrigger.internal.tracking.DefaultTracker;
import com.esri.android.geotrigger.internal.tracking.Tracker;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GeotriggerService acts as both the entry point for interacting
 * with the Geotrigger SDK and a background service for maintaining device
 * registration/tracking. It initializes and maintains the connection between
 * your app and the Geotrigger API.
 * <p>
 * Your app will need to inform the background service when to start and stop
 * tracking based on the context of your app.
 */
public final class GeotriggerService extends Service {
    private static final String TAG = "GeotriggerService";

    /**
     * The version of the Geotrigger SDK for Android
     */
    public static final String SDK_VERSION = "1.1.0";

    /**
     * Maximum retry attempts for uploading queued locations
     */
    private static final int MAX_LOCATION_UPDATE_ATTEMPTS = 6;

    /**
     * The GeotriggerService supports the following 4 tracking profiles:
     * <ul>
     * <li><strong>off</strong></li>
     * <li><strong>fine</strong></li>
     * <li><strong>rough</strong></li>
     * <li><strong>adaptive</strong></li>
     * </ul>
     */
    public static final String TRACKING_PROFILE_OFF = "off";
    public static final String TRACKING_PROFILE_FINE = "fine";
    public static final String TRACKING_PROFILE_ROUGH = "rough";
    public static final String TRACKING_PROFILE_ADAPTIVE = "adaptive";

    private static final String EXTRA_CLIENT_ID = "com.esri.extra.CLIENT_ID";
    private static final String EXTRA_GCM_SENDER_ID = "com.esri.extra.GCM_SENDER_ID";
    private static final String EXTRA_TAGS = "com.esri.extra.TAGS";

    /*
     * Broadcast actions and extras
     */
    public static final String EXTRA_PUSH_TOKEN = "com.esri.android.geotrigger.extra.GCM_TOKEN";

    static final String EXTRA_TRACKING_PROFILE = "com.esri.android.geotrigger.extra.TRACKING_PROFILE";
    static final String EXTRA_USE_LEGACY_GCM = "com.esri.android.geotrigger.action.USE_LEGACY_GCM";
    public static final String ACTION_REQUEST_ON_DEMAND_LOCATION = "com.esri.android.geotrigger.action.REQUEST_ON_DEMAND_LOCATION";
    public static final String ACTION_SEND_PUSH_TOKEN = "com.esri.android.geotrigger.action.SEND_PUSH_TOKEN";

    static final String ACTION_RETRY_GCM_REGISTER = "com.esri.android.geotrigger.action.RETRY_GCM_REGISTER";
    static final String ACTION_SET_TRACKING_PROFILE = "com.esri.android.geotrigger.action.SET_TRACKING_PROFILE";
    static final String ACTION_HARD_STOP = "com.esri.android.geotrigger.action.HARD_STOP";

    private DefaultTracker mTracker;

    private BatteryReceiver mBatteryReceiver;

    private DeviceReadyReceiver mDeviceReadyReceiver;
    private AlarmManager mAlarmManager;

    private String[] mInitialTags;
    private String mInitialProfile;
    private String mProfile = TRACKING_PROFILE_OFF;
    private boolean mHardStop = false;
    /**
     * Volatile so that writes from the upload callbacks are seen by whichever thread checks the
     * flags next.
     */
    private volatile boolean mLocationUpdateInProgress = false;
    private volatile boolean mShouldCheckForMoreLocations = false;

    /**
     * Starts at 1 so the first push-registration retry waits 0.5 seconds rather than none.
     */
    private int mGCMRegisterAttempts = 1;

    public static void init(Context context, String clientId, String gcmSenderId, String profile) throws IllegalArgumentException {
        init(context, clientId, gcmSenderId, null, profile);
    }

    public static void init(Context context, String clientId, String gcmSenderId, String[] tags, String profile) throws IllegalArgumentException {
        if (TextUtils.isEmpty(clientId)) {
            String msg = "Unable to start GeotriggerService. Client ID cannot be empty.";
            GTLog.e(TAG, msg);

            throw new IllegalArgumentException(msg);
        }

        Intent intent = new Intent(context, GeotriggerService.class);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_GCM_SENDER_ID, gcmSenderId);
        // If tags is null don't add to intent
        if (tags != null) {
            intent.putExtra(EXTRA_TAGS, tags);
        }
        intent.putExtra(EXTRA_TRACKING_PROFILE, profile);

        // If the service is already running, this intent goes to onStartCommand and runs
        // freshStart again with the new values.
        context.startService(intent);
    }

    /**
     * Request a single, on-demand location update from the GeotriggerService
     *
     * @param context
     */
    public static void requestOnDemandUpdate(Context context) {
        Intent intent = new Intent(context, GeotriggerService.class);
        intent.setAction(ACTION_REQUEST_ON_DEMAND_LOCATION);

        context.startService(intent);
    }

    /**
     * Set the tracking profile.
     *
     * @param profile
     */
    public static void setTrackingProfile(Context context, String profile) {
        if (TextUtils.isEmpty(profile)) {
            GTLog.w(TAG, "Cannot set tracking profile to null/empty.");
        } else {
            Intent intent = new Intent(context, GeotriggerService.class);
            intent.setAction(ACTION_SET_TRACKING_PROFILE);
            // Locale.US keeps the lowercasing independent of the device locale. Under a Turkish
            // locale, for example, "FINE" would become "fıne" and match no profile.
            String lowercaseProfile = profile.toLowerCase(Locale.US);

            // An unknown profile is dropped with a warning and never reaches the service.
            if (lowercaseProfile.equals(TRACKING_PROFILE_OFF)
                    || lowercaseProfile.equals(TRACKING_PROFILE_ROUGH)
                    || lowercaseProfile.equals(TRACKING_PROFILE_ADAPTIVE)
                    || lowercaseProfile.equals(TRACKING_PROFILE_FINE)) {

                intent.putExtra(EXTRA_TRACKING_PROFILE, lowercaseProfile);

                context.startService(intent);
            } else {
                GTLog.w(TAG, String.format("Tracking profile '%s' is not valid.", lowercaseProfile));
            }
        }
    }

    public static String getTrackingProfile(Context context) {
        return GeotriggerSharedPreferences.getTrackingProfile(context);
    }

    public static String getDeviceDefaultTag(Context context) {
        String deviceId = GeotriggerSharedPreferences.getDeviceId(context);
        String tag = null;

        // Null until a device ID has been saved; otherwise the tag has the form "device:" followed
        // by the ID.
        if (!TextUtils.isEmpty(deviceId)) tag = String.format("device:%s", deviceId);
        return tag;
    }

    /**
     * Fully stops the GeotriggerService, turns off tracking, and does not attempt to resurrect it
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, GeotriggerService.class);
        intent.setAction(ACTION_HARD_STOP);

        context.startService(intent);
    }

    public static String getDeviceId(Context context) {
        return GeotriggerSharedPreferences.getDeviceId(context);
    }

    /**
     * Save the icon resource to use for push notifications receipt.
     *
     * @param context
     * @param icon    the icon's name (without extension)
     * @return whether the icon resource was found
     */
    public static boolean setPushIcon(Context context, String icon) {
        return GeotriggerSharedPreferences.setPushIcon(context, icon);
    }

    /**
     * Retrieve the name of the icon resource used for push notifications.
     *
     * @param context
     * @return the icon's name (without extension)
     */
    public static String getPushIcon(Context context) {
        return GeotriggerSharedPreferences.getPushIcon(context);
    }

    /**
     * Save the sound resource to use for push notifications receipt.
     *
     * @param context
     * @param sound   the sound's name (without extension)
     * @return whether the sound resource was found
     */
    public static boolean setPushSound(Context context, String sound) {
        return GeotriggerSharedPreferences.setPushSound(context, sound);
    }

    /**
     * Retrieve the name of the sound resource used for push notifications.
     *
     * @param context
     * @return the sound's name (without extension)
     */
    public static String getPushSound(Context context) {
        return GeotriggerSharedPreferences.getPushSound(context);
    }

    /**
     * Enable or disable rendering of push notifications on the device system tray.
     *
     * @param context
     * @param enable
     */
    public static void setPushNotificationHandlingEnabled(Context context, boolean enable) {
        if (enable) {
            GeotriggerSharedPreferences.enablePushNotificationHandling(context);
        } else {
            GeotriggerSharedPreferences.disablePushNotificationHandling(context);
        }
    }

    /**
     * Check if rendering of push notifications on the device system tray is enabled.
     *
     * @param context
     * @return whether the push notification rendering is enabled
     */
    public static boolean isPushNotificationHandlingEnabled(Context context) {
        return GeotriggerSharedPreferences.isPushNotificationHandlingEnabled(context);
    }

    /**
     * Enable vibration when receiving push notifications on the device system tray.
     *
     * @param enabled
     */
    public static void setVibrationEnabled(Context context, boolean enabled) {
        if (enabled) {
            GeotriggerSharedPreferences.enableVibration(context);
        } else {
            GeotriggerSharedPreferences.disableVibration(context);
        }
    }

    /**
     * Check if vibrating on a push notification is enabled.
     *
     * @param context
     * @return whether the device should vibrate when a push notification is received.
     */
    public static boolean isVibrationEnabled(Context context) {
        return GeotriggerSharedPreferences.shouldVibrate(context);
    }

    /**
     * Turn on or off SSL certificate pinning for network connections.
     *
     * @param enable
     */
    public static void setSslCertPinningEnabled(Context context, boolean enable) {
        GeotriggerSharedPreferences.setSslCertPinningEnabled(context, enable);
    }

    /**
     * Check if certificate pinning is enabled.
     *
     * @param context
     * @return true if enabled
     */
    public static boolean isSslCertPinningEnabled(Context context) {
        return GeotriggerSharedPreferences.isSslCertPinningEnabled(context);
    }

    public static void setLoggingLevel(int logLevel) {
        GTLog.setLogLevel(logLevel);
    }

    public static void setServiceStartSticky(Context context, boolean sticky) {
        // Stored only; it takes effect at the next onStartCommand return.
        int mode = sticky ? START_STICKY : START_NOT_STICKY;
        GeotriggerSharedPreferences.setServiceOperationalMode(context, mode);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mTracker = new DefaultTracker(this, GeotriggerService.class);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        mBatteryReceiver = new BatteryReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        // Unregistered in onDestroy; the receiver lives as long as this service instance.
        registerReceiver(mBatteryReceiver, batteryFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (GeotriggerSharedPreferences.isDeviceSaved(this)) {
            // One last chance at catching as many locations as possible!
            uploadLocationQueue();
        }

        // The last upload is started before the tracker halts.
        mTracker.halt();

        if (mDeviceReadyReceiver != null) {
            unregisterReceiver(mDeviceReadyReceiver);
        }

        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }

        // Try to resurrect the service if it was halted
        // non-intentionally and tracking is running (not 'off')
        if (!mHardStop && mTracker != null) {
            // The restart goes through ACTION_SET_TRACKING_PROFILE rather than init, so it needs
            // no client ID. onCreate builds a new tracker before the saved profile is applied.
            String trackingProfile = mTracker.getProfile();

            if (!TextUtils.isEmpty(trackingProfile) && !TRACKING_PROFILE_OFF.equals(trackingProfile)) {
                Intent restartIntent = new Intent(this, GeotriggerService.class);
                restartIntent.setAction(ACTION_SET_TRACKING_PROFILE);
                restartIntent.putExtra(EXTRA_TRACKING_PROFILE, trackingProfile);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any restart alarm still pending
                // from an earlier destroy, so only one is ever set.
                PendingIntent restartPendingIntent = PendingIntent.getService(this, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Wake the device from deep sleep if it's asleep
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 6000L, restartPendingIntent);
            }
        }
    }

    /**
     * This will only be used if the service is started via {@link Context#bindService}
     **/
    @Override
    public IBinder onBind(Intent intent) {
        handleCommand(intent);
        // The returned Binder exposes no methods; binding only delivers the intent to
        // handleCommand.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleCommand(intent);
        // START_STICKY or START_NOT_STICKY, as last stored by setServiceStartSticky. A sticky
        // restart arrives with a null intent and is handled by attemptToResume.
        return GeotriggerSharedPreferences.getServiceOperationalMode(this);
    }

    /**
     * Handles an intent sent from an AlarmManager active in the Tracker triggering an on demand location update OR an
     * intent started by the app/developer itself.
     */
    private void handleCommand(Intent intent) {
        // A null intent comes from a sticky restart. The service rebuilds its state from the saved
        // settings by sending itself a new init intent.
        if (intent == null) {
            attemptToResume();
        } else {
            String action = intent.getAction();

            // Intents built by init carry no action, so an empty action means a
            // (re)initialisation.
            if (TextUtils.isEmpty(action)) {
                freshStart(intent);
            } else if (ACTION_HARD_STOP.equals(action)) {
                // Set before stopSelf so that onDestroy sees a deliberate stop and does not
                // schedule the restart alarm.
                mHardStop = true;
                setTrackingProfile(TRACKING_PROFILE_OFF);
                stopSelf();
            } else if (ACTION_REQUEST_ON_DEMAND_LOCATION.equals(action)) {
                makeOnDemandRequest();
            } else if (GeotriggerUtils.ACTION_UPLOAD_INTERVAL_REACHED.equals(action)) {
                uploadLocationQueue();
            } else if (ACTION_SET_TRACKING_PROFILE.equals(action)) {
                String trackingProfile = intent.getStringExtra(EXTRA_TRACKING_PROFILE);
                setTrackingProfile(trackingProfile);
            } else if (ACTION_SEND_PUSH_TOKEN.equals(action)) {
                String pushToken = intent.getStringExtra(EXTRA_PUSH_TOKEN);
                sendPushToken(pushToken);
            } else if (ACTION_RETRY_GCM_REGISTER.equals(action)) {
                boolean useLegacyMode = intent.getBooleanExtra(EXTRA_USE_LEGACY_GCM, false);
                retryGCMRegister(useLegacyMode);
            }
        }
    }

    /**
     * Try to resume the GeotriggerService with data stored in the SDK.
     */
    private void attemptToResume() {
        String profile = GeotriggerSharedPreferences.getTrackingProfile(this);
        String clientId = GeotriggerSharedPreferences.getClientId(this);
        String senderId = GeotriggerSharedPreferences.getSenderId(this);

        // Resumes only when both a profile and a client ID were saved. The sender ID may be null,
        // in which case push registration is skipped and freshStart logs a warning.
        if (profile != null && clientId != null) init(this, clientId, senderId, profile);
    }

    private void makeOnDemandRequest() {
        if (mTracker != null) {
            mTracker.externalOnDemandRequest();
        } else {
            GTLog.d(TAG, "Unable to make an on demand location request at this time. Try again later.");
        }
    }

    private void makeInternalOnDemandRequest() {
        if (mTracker != null) {
            mTracker.internalOnDemandRequest();
        }
    }

    /**
     * Starts a new location upload if one is not currently in progress.
     */
    private void uploadLocationQueue() {
        uploadLocationQueue(0);
    }

    /**
     * Starts a new location upload if one is not currently in progress.
     *
     * @param attempts the number of times we've attempted to upload these locations
     */
    private void uploadLocationQueue(final int attempts) {
        // Only one upload runs at a time. A request that arrives during an upload only sets
        // mShouldCheckForMoreLocations, and the success handler then starts another pass so those
        // locations are not left queued.
        if (!mLocationUpdateInProgress) {
            // Cleared here because the upload about to start reads the queue as it stands now,
            // which includes anything the skipped requests were waiting for.
            mShouldCheckForMoreLocations = false;
            mLocationUpdateInProgress = true;

            // Captured on the main looper so the retry is posted to the main thread, whatever
            // thread delivers the failure callback.
            final Handler handler = new Handler(getMainLooper());

            GeotriggerUtils.nextUpload(GeotriggerService.this, new GeotriggerUtils.UploadListener() {
                @Override
                public void onUploadReady(JSONObject uploadData, ArrayList<String> fixes, int queueSize) {
                    OnUploadLocationQueueListener onUploadLocationQueue = new OnUploadLocationQueueListener(
                            mTracker, queueSize, fixes, handler, attempts);

                    GeotriggerApiClient.runRequest(GeotriggerService.this, "location/update",
                            uploadData, onUploadLocationQueue);
                }

                @Override
                public void nothingToUpload() {
                    // Must clear the in-progress flag on this path too; otherwise every later
                    // upload request would be skipped.
                    mLocationUpdateInProgress = false;
                }
            });
        } else {
            mShouldCheckForMoreLocations = true;
            GTLog.v(TAG, "Attempted to upload locations, but upload was already in progress.");
        }
    }

    private void setTrackingProfile(String profile) {
        // The field, the saved preference and the change broadcast are only updated when the
        // tracker accepts the profile. This path also takes profiles from the server response,
        // which are not checked against the four constants.
        if (mTracker != null && mTracker.configureForProfile(profile)) {
            String oldProfile = mProfile;
            mProfile = profile;
            GeotriggerSharedPreferences.saveTrackingProfile(this, profile);

            Bundle intentExtras = new Bundle();
            intentExtras.putString(GeotriggerBroadcastReceiver.EXTRA_OLD_PROFILE, oldProfile);
            intentExtras.putString(GeotriggerBroadcastReceiver.EXTRA_NEW_PROFILE, profile);
            GeotriggerUtils.sendScopedBroadcast(this, GeotriggerBroadcastReceiver.ACTION_TRACKING_PROFILE_CHANGED,
                    intentExtras);
        }
    }

    private void sendPushToken(String token) {
        // If the device has been registered and a PushToken is received, it can be updated
        PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);

        if (device != null && device.isRegistered()) device.updatePushToken(token);
    }

    private void retryGCMRegister(boolean legacyMode) {
        PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);

        // Push registration needs a device already registered with the API, and a sender ID given
        // at init.
        if (device == null || !device.isRegistered()) return; // Bail if the device is not yet registered

        String senderId = GeotriggerSharedPreferences.getSenderId(this);

        if (TextUtils.isEmpty(senderId)) return; // Bail if no sender ID provided during init

        if (legacyMode) {
            GTLog.v(TAG, "Attempting to register for GCM in legacy mode.");

            // Ensure that we're on a device that supports GCM and the user hasn't forgotten to do something
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            // Check if already registered.
            String regId = GCMRegistrar.getRegistrationId(this);

            if (TextUtils.isEmpty(regId)) {
                // Register with GCM
                GCMRegistrar.register(this, senderId);
            } else {
                GTLog.v(TAG, "Legacy GCM registration requested, but device was already registered.");
            }
        }
        else {
            // Retry with an exponential backoff
            double waitInSeconds = (Math.pow(2, mGCMRegisterAttempts) - 1) / 2;

            double waitInMilliseconds = 1000 * waitInSeconds;

            final PortalDevice dev = device;

            final String id = senderId;

            // A Handler created without a looper uses the calling thread's looper, which for this
            // service command is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dev.registerForPushToken(id);

                    mGCMRegisterAttempts++;
                }
            }, Math.round(waitInMilliseconds));

        }
    }

    private void freshStart(Intent intent) {
        // We use the initial clientId to lookup the device profile stored locally (if any)
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);

        // Checked again here because any intent without an action reaches this method, not only
        // those built by init.
        if (TextUtils.isEmpty(clientId)) {
            GTLog.e(TAG, "Unable to start the GeotriggerService. Client ID is null.");
            stopSelf();
        } else {
            String senderId = intent.getStringExtra(EXTRA_GCM_SENDER_ID);
            boolean validSenderId = !TextUtils.isEmpty(senderId);

            mInitialTags = intent.getStringArrayExtra(EXTRA_TAGS);
            mInitialProfile = intent.getStringExtra(EXTRA_TRACKING_PROFILE);

            String currentAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);

            // The first time we learn of a new device, register it with the Geotrigger API
            // If we have a local device profile, don't re-register the device, but make sure
            // we are registered for push messages
            if (device != null && clientId.equals(device.getClientId())) {
                // If no senderId was provided as part of this method call, reference what was already saved by the SDK
                senderId = (!validSenderId) ? GeotriggerSharedPreferences.getSenderId(this) : senderId;
                validSenderId = !TextUtils.isEmpty(senderId);

                // A changed ANDROID_ID is taken as a fresh install, which needs a new push token.
                // An empty current ID never counts as fresh.
                boolean freshInstall = !TextUtils.isEmpty(currentAndroidId)
                        && !currentAndroidId.equals(GeotriggerSharedPreferences.getAndroidId(this));
                String savedToken = GeotriggerSharedPreferences.getPushToken(this);

                // Try re-registering for push if the app is fresh or if it's just missing
                if ((TextUtils.isEmpty(savedToken) || freshInstall) && validSenderId) {
                    GeotriggerSharedPreferences.setAndroidId(this, currentAndroidId);
                    device.registerForPushToken(senderId);
                } else if (!TextUtils.isEmpty(savedToken) && !GeotriggerSharedPreferences.getPushTokenUpdateSuccess(this)) {
                    device.updatePushToken(savedToken);
                }
                GeotriggerUtils.sendScopedBroadcast(this, PortalDevice.ACTION_READY);
                // Simply set the tracking profile to whatever was initially passed in.
                setTrackingProfile(mInitialProfile);
            } else {
                // Registered before the PortalDevice is constructed, so any READY broadcast from
                // then on reaches it. Initial tags are only sent on this new-device path; the
                // known-device path broadcasts READY without this receiver. One left from an
                // earlier init that saw no READY is unregistered first.
                if (mDeviceReadyReceiver != null) {
                    unregisterReceiver(mDeviceReadyReceiver);
                }
                mDeviceReadyReceiver = new DeviceReadyReceiver();
                IntentFilter filter = new IntentFilter(PortalDevice.ACTION_READY);
                registerReceiver(mDeviceReadyReceiver, filter);

                // Save the current android id. We will use this to determine if a device has been freshly installed
                GeotriggerSharedPreferences.setAndroidId(this, currentAndroidId);

                // Constructing this instance saves and updates the new device at the same time
                new PortalDevice(clientId, senderId, this);
            }

            if (!validSenderId) {
                GTLog.w(TAG, "Unable to register for push messaging. Please provide a GCM sender ID in the init command.");
            }
        }
    }

    /**
     * Pauses tracking during low battery situations and resumes tracking when the battery is okay.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        /**
         * Stays set after a restore, so every later BATTERY_OKAY re-applies it, even without a
         * low-battery event in between.
         */
        private String mPreviousProfile;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                if (mTracker != null) {
                    GTLog.i(TAG, "Low battery! Pausing tracking.");
                    // The tracker is switched directly, not through setTrackingProfile, so the
                    // saved profile and mProfile keep their value and no change broadcast is sent.
                    // The restore at BATTERY_OKAY then brings back exactly this value.
                    mPreviousProfile = mTracker.getProfile();
                    mTracker.configureForProfile(TRACKING_PROFILE_OFF);
                }
            }
            // Any time we've turned off tracking because of low battery, turn it back on
            else if (Intent.ACTION_BATTERY_OKAY.equals(action) && mTracker != null && mPreviousProfile != null) {
                GTLog.i(TAG, "Battery OK! Resuming tracking.");
                mTracker.configureForProfile(mPreviousProfile);
            }
        }
    }

    private class DeviceReadyReceiver extends BroadcastReceiver {
        public static final String PARAM_ADD_TAGS = "addTags";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!TextUtils.isEmpty(action) && action.equals(PortalDevice.ACTION_READY)) {
                if (mInitialTags != null) {
                    JSONObject requestData = new JSONObject();

                    try {
                        JSONArray tags = new JSONArray();
                        for (String t : mInitialTags)
                            tags.put(t);

                        // The key under which the device/update request expects the tags to add.
                        requestData.put(PARAM_ADD_TAGS, tags);
                    } catch (JSONException e) {
                        GTLog.e(TAG, "Invalid initial tags provided in call to init.", e);
                    }

                    GeotriggerApiClient.runRequest(context, "device/update",
                            requestData, new GeotriggerApiListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            GTLog.d(TAG, "Tags were successfully applied to the device.");
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            GTLog.e(TAG, "Tags could not be applied to the device due to an error:", e);
                        }
                    });
                }

                setTrackingProfile(mInitialProfile);
                context.unregisterReceiver(this);
                // Cleared so onDestroy does not unregister this receiver a second time;
                // unregistering a receiver that is no longer registered throws
                // IllegalArgumentException.
                mDeviceReadyReceiver = null;
            }
        }
    }

    /**
     * Handles the results of uploading location updates to the Geotrigger API service.
     */
    private class OnUploadLocationQueueListener implements GeotriggerApiListener {
        private static final String TAG = "OnUploadLocationQueueListener";
        private static final String RESPONSE_FIELD_TRACKING_PROFILE = "trackingProfile";

        private Handler mHandler;
        private final int mAttempts;

        private Tracker mTracker;

        private ArrayList<String> mSentLocationIds;

        private int mTotalQueued;
        private int mTotalSent;

        public OnUploadLocationQueueListener(Tracker tracker, int queueSize,
                                             ArrayList<String> fixes, Handler handler, int attempts) {
            mTracker = tracker;
            mTotalQueued = queueSize;
            mTotalSent = fixes.size();
            mSentLocationIds = fixes;
            mHandler = handler;
            mAttempts = attempts;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Cleared before anything below calls uploadLocationQueue again; while it is still
            // true, that call would only set the check flag and return.
            mLocationUpdateInProgress = false;
            GTLog.d(TAG, String.format("Sent %d location fixes successfully!",
                    mTotalSent));
            // Only the ids sent in this batch are removed, so fixes queued during the upload stay
            // for the next pass.
            GeotriggerUtils.removeLocationFixesFromQueue(GeotriggerService.this, mSentLocationIds);

            if (response != null) {
                // A tracking profile sent by the server goes through the same path as a local
                // change, so it is saved and broadcast too.
                if (response.has(RESPONSE_FIELD_TRACKING_PROFILE)) {
                    String trackingProfile = response.optString(RESPONSE_FIELD_TRACKING_PROFILE);
                    setTrackingProfile(trackingProfile);
                }

                // If we're tracking adaptively, we should adjust our upload interval and buffer size
                if (mTracker != null && TRACKING_PROFILE_ADAPTIVE.equals(mTracker.getProfile())) {
                    mTracker.setAdaptiveInterval(response);
                }
            }

            Bundle extra = new Bundle();
            extra.putInt(GeotriggerBroadcastReceiver.EXTRA_COUNT, mTotalSent);

            GeotriggerUtils.sendScopedBroadcast(GeotriggerService.this,
                    GeotriggerBroadcastReceiver.ACTION_LOCATION_UPLOADED, extra);

            // Worked example: 250 fixes queued and a batch of 100 sent leaves 150, so another
            // upload pass starts right away.
            int remaining = mTotalQueued - mTotalSent;

            // If there are more locations that came in while we were uploading or
            // we haven't uploaded everything in the queue,
            // start the upload chain over
            if (remaining > 0 || mShouldCheckForMoreLocations) {
                mShouldCheckForMoreLocations = false;
                uploadLocationQueue();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            mLocationUpdateInProgress = false;
            GTLog.e(TAG, "Failed to upload queued locations to Geotrigger API!", e);

            // mAttempts counts retries already made; the first upload runs with 0.
            if (mAttempts < MAX_LOCATION_UPDATE_ATTEMPTS) {
                // Retry with an exponential backoff
                double waitInSeconds = (Math.pow(2, mAttempts) - 1) / 2;
                double waitInMilliseconds = 1000 * waitInSeconds;

                // Call the retry on the main thread
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadLocationQueue(mAttempts + 1);
                    }
                }, Math.round(waitInMilliseconds));
            } else {
                broadcastFailure();
            }
        }

        private void broadcastFailure() {
            GeotriggerUtils.sendScopedBroadcast(GeotriggerService.this,
                    GeotriggerBroadcastReceiver.ACTION_SEND_UPDATES_FAIL);
        }
    }
}
