package com.esri.android.geotrigger.internal;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;

/**
 * Static accessors for the SDK's persisted state, all kept in the app's default SharedPreferences.
 * Every call fetches the preferences again, and every setter commits synchronously, so none should
 * run on a thread that must not block on disk I/O.
 */
public final class GeotriggerSharedPreferences {

    private static final String TAG = "GeotriggerSharedPreferences";

    /**
     * Every key gets this prefix so the SDK's entries stay apart from any keys the host app keeps
     * in the same default preferences file. Changing a key string here leaves the old stored value
     * unreachable.
     */
    private static final String PREF_PREFIX = "com.esri.android.geotrigger.util.preference.";

    // Default push icon and sound
    private static final String PREF_PUSH_ICON = PREF_PREFIX + "PUSH_ICON";

    private static final String PREF_PUSH_SOUND = PREF_PREFIX + "PUSH_SOUND";

    // Auth data
    private static final String PREF_CLIENT_ID = PREF_PREFIX + "CLIENT_ID";

    private static final String PREF_DEVICE_ID = PREF_PREFIX + "DEVICE_ID";

    private static final String PREF_ACCESS_TOKEN = PREF_PREFIX + "ACCESS_TOKEN";

    private static final String PREF_EXPIRES_AT = PREF_PREFIX + "EXPIRES_AT";

    private static final String PREF_REFRESH_TOKEN = PREF_PREFIX + "REFRESH_TOKEN";

    // Geotrigger sender ID (GCM project number)
    private static final String PREF_GCM_SENDER_ID = PREF_PREFIX + "GCM_SENDER_ID";

    // Push token
    private static final String PREF_PUSH_TOKEN = PREF_PREFIX + "PUSH_TOKEN";

    private static final boolean DEFAULT_PUSH_TOKEN_UPDATE_SUCCESS = false;

    private static final String PREF_PUSH_TOKEN_UPDATE_SUCCESS = PREF_PREFIX+ "PUSH_TOKEN_UPDATE_SUCCESS";

    // Tracking profiles
    private static final String PREF_TRACKING_PROFILE = PREF_PREFIX + "TRACKING_PROFILE";

    // Notification Priority
    private static final boolean DEFAULT_SHOULD_VIBRATE = false;

    private static final String PREF_SHOULD_VIBRATE = PREF_PREFIX + "SHOULD_VIBRATE";

    // Whether push notifications are handled
    private static final boolean DEFAULT_IS_PUSH_NOTIFICATION_HANDLING_ENABLED = true;

    private static final String PREF_PUSH_NOTIFICATION_HANDLING_ENABLED = PREF_PREFIX
            + "PUSH_NOTIFICATION_HANDLING_ENABLED";

    private static final String PREF_ANDROID_ID = PREF_PREFIX + "ANDROID_ID";

    /**
     * Allow the fallback to the legacy backend tracking implementation.
     */
    private static final String PREF_ALLOW_LEGACY_TRACKER_FALLBACK = PREF_PREFIX
            + "ALLOW_LEGACY_TRACKER_FALLBACK";

    // If devices should use certificate pinning or not
    private static final String PREF_ENABLE_SSL_CERT_PINNING = PREF_PREFIX + "ENABLE_SSL_CERT_PINNING";

    /**
     * Operational mode for running the Geotrigger Service
     */
    private static final int DEFAULT_SERVICE_OPERATIONAL_MODE = Service.START_STICKY;

    /**
     * This is the only public key, so code outside this class can refer to it. Its string must
     * stay as it is for stored modes to keep being read.
     */
    public static final String PREF_SERVICE_OPERATIONAL_MODE = PREF_PREFIX + "SERVICE_OPERATIONAL_MODE" ;

    /**
     * Saves the given Device. If the given Device is not authorized/validated, this will fail.
     *
     * @param context the context.
     * @param device the device to save.
     * @return {@code true} if saved successfully, {@code false} otherwise.
     */
    public static boolean saveDevice(final Context context, final PortalDevice device) {
        boolean success = false;
        // device must not be null here, since equals is called on it. When nothing is saved yet,
        // loadDevice returns null and logs an error, so a first save also produces that error
        // line.
        if (!device.equals(loadDevice(context))) {
            if (device.isRegistered()) {
                // Each setter commits on its own, so the six values are not written as one unit. A
                // null or empty string is skipped by setStringPreference, so that key keeps
                // whatever value it held before.
                setClientId(context, device.getClientId());
                setDeviceId(context, device.getDeviceId());
                setAccessToken(context, device.getAccessToken());
                setExpiresAt(context, device.getExpiresAt());
                setRefreshToken(context, device.getRefreshToken());
                setSenderId(context, device.getSenderId());

                // The result reflects only the equality and registration checks. The return values
                // of the six setters above are not combined into it.
                success = true;
                GTLog.d(TAG, "Device saved.");
                // The access and refresh tokens are left out of these log lines on purpose.
                GTLog.d(TAG, "\tclient_id: " + device.getClientId());
                GTLog.d(TAG, "\tdevice_id: " + device.getDeviceId());
                GTLog.d(TAG, "\texpires_at: " + device.getExpiresAt());
                GTLog.d(TAG, "\tsender_id: " + device.getSenderId());
            } else {
                GTLog.e(TAG, "Unable to save Device: Device is not valid.");
            }
        } else {
            // An unchanged device returns false, the same as a failed save, so callers cannot tell
            // the two apart by the result.
            GTLog.v(TAG, "Ignoring save request, device is already saved.");
        }
        return success;
    }

    /**
     * Loads the previously saved device. Note that this will fail if no Device has been saved yet.
     *
     * @param context the context.
     * @return the loaded device, or {@code null} if none is saved.
     */
    public static PortalDevice loadDevice(final Context context) {
        PortalDevice device = null;
        // A device counts as saved only when client ID, device ID, access token and refresh token
        // are all non-empty. Expiry and sender ID are not required, so the device built below can
        // get -1 and null for them.
        if (isDeviceSaved(context)) {
            device = new PortalDevice(//
                    getClientId(context), //
                    getDeviceId(context), //
                    getAccessToken(context), //
                    getExpiresAt(context), //
                    getRefreshToken(context), //
                    getSenderId(context), //
                    context);
        } else {
            GTLog.e(TAG, "Unable to load Device. Device not saved.");
        }
        return device;
    }

    /**
     * Sets the geotrigger clientId
     *
     * @param context {@link Context} the context
     * @param clientId the clientId of the application used to authenticate the device
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setClientId(final Context context, final String clientId) {
        return setStringPreference(context, PREF_CLIENT_ID, clientId);
    }

    /**
     * @return the current clientId of the application that was used to register this device
     */
    public static String getClientId(final Context context) {
        return getStringPreference(context, PREF_CLIENT_ID);
    }

    /**
     * Sets the geotrigger deviceId.
     *
     * @param context {@link Context} the context
     * @param deviceId the device ID to save
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setDeviceId(final Context context, final String deviceId) {
        return setStringPreference(context, PREF_DEVICE_ID, deviceId);
    }

    /**
     * @return the Geotrigger Service device ID.
     */
    public static String getDeviceId(final Context context) {
        // Same lookup as getStringPreference: null when the key is absent or no preferences are
        // available.
        String deviceId = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            deviceId = preferences.getString(PREF_DEVICE_ID, null);
        }
        return deviceId;
    }

    /**
     * Set the access token received from authorization.
     *
     * @param context {@link Context} the context
     * @param accessToken the access token to persist
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setAccessToken(final Context context, final String accessToken) {
        return setStringPreference(context, PREF_ACCESS_TOKEN, accessToken);
    }

    /**
     * @return the access token to be used with requests to the geotrigger service
     */
    public static String getAccessToken(final Context context) {
        String token = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            token = preferences.getString(PREF_ACCESS_TOKEN, null);
        }
        return token;
    }

    /**
     * Set the expiration time of the access token.
     *
     * @param context {@link Context} the context
     * @param expiresAt the access token expiration time stamp to persist
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setExpiresAt(final Context context, final long expiresAt) {
        return setLongPreference(context, PREF_EXPIRES_AT, expiresAt);
    }

    /**
     * @return the expiration time of the access token, or -1 if it is not set.
     */
    public static long getExpiresAt(final Context context) {
        // -1 means "not stored". loadDevice passes this sentinel straight into the device it
        // builds.
        long expiresAt = -1;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            expiresAt = preferences.getLong(PREF_EXPIRES_AT, -1);
        }
        return expiresAt;
    }

    /**
     * Set the OAuth 2.0 refresh token for automatic access token renewal.
     *
     * @param context {@link Context} the context
     * @param refreshToken refresh token response from Authorization
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setRefreshToken(final Context context, final String refreshToken) {
        return setStringPreference(context, PREF_REFRESH_TOKEN, refreshToken);
    }

    /**
     * @return the refresh token to be used to renew access tokens
     */
    public static String getRefreshToken(final Context context) {
        String token = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            token = preferences.getString(PREF_REFRESH_TOKEN, null);
        }
        return token;
    }

    /**
     * @return {@code true} if a device is already saved, {@code false} otherwise.
     */
    public static boolean isDeviceSaved(final Context context) {
        boolean registered = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // These getters each fetch the preferences again rather than using the instance
            // checked above.
            registered = !TextUtils.isEmpty(getClientId(context))
                    && !TextUtils.isEmpty(getDeviceId(context))
                    && !TextUtils.isEmpty(getAccessToken(context))
                    && !TextUtils.isEmpty(getRefreshToken(context));
        }
        return registered;
    }

    /**
     * Persists tracking profile to disk
     * @param context the context
     * @param trackingProfile the tracking profile to save
     * @return true if setting succeeded, otherwise false
     */
    public static boolean saveTrackingProfile(Context context, String trackingProfile) {
        return setStringPreference(context, PREF_TRACKING_PROFILE, trackingProfile);
    }

    /**
     * @return the saved tracking profile
     */
    public static String getTrackingProfile(Context context) {
        String trackingProfile = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            trackingProfile = preferences.getString(PREF_TRACKING_PROFILE, null);
        }
        return trackingProfile;
    }

    /**
     * Set the sender ID for the application.
     * The sender ID is created when you register an application with GCM.
     *
     * @param context {@link Context} the context
     * @param sender the sender ID
     * @return true if setting the sender ID succeeded, otherwise false
     */
    public static boolean setSenderId(final Context context, final String sender) {
        return setStringPreference(context, PREF_GCM_SENDER_ID, sender);
    }

    /**
     * @return the sender ID stored in Shared Preferences
     *
     * @see GeotriggerSharedPreferences#setSenderId(android.content.Context, String)
     */
    public static String getSenderId(final Context context) {
        return getStringPreference(context, PREF_GCM_SENDER_ID);
    }

    /**
     * Set the Push Token for the application.
     *
     * @param context {@link Context} the context
     * @param pushToken the push token
     * @return true if setting the push token succeeded, otherwise false
     */
    public static boolean setPushToken(final Context context, final String pushToken) {
        return setStringPreference(context, PREF_PUSH_TOKEN, pushToken);
    }

    /**
     * @return the saved push token used to receive messages.
     */
    public static String getPushToken(Context context) {
        String pushToken = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            pushToken = preferences.getString(PREF_PUSH_TOKEN, null);
        }
        return pushToken;
    }

    /**
     * Save state for whether the current token update attempt succeeded.
     *
     * @param context {@link Context} used to access and store shared pref's
     * @param wasSuccessful Whether or not the push token was updated successfully
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setPushTokenUpdateSuccess(Context context, boolean wasSuccessful) {
        return setBooleanPreference(context, PREF_PUSH_TOKEN_UPDATE_SUCCESS, wasSuccessful);
    }

    /**
     * @return Whether or not the latest push token update was successful
     */
    public static boolean getPushTokenUpdateSuccess(Context context) {
        // Until an update attempt has been recorded, the push token reads as not successfully
        // updated.
        boolean wasUpdated = DEFAULT_PUSH_TOKEN_UPDATE_SUCCESS;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            wasUpdated = preferences.getBoolean(PREF_PUSH_TOKEN_UPDATE_SUCCESS,
                    DEFAULT_PUSH_TOKEN_UPDATE_SUCCESS);
        }
        return wasUpdated;
    }

    /**
     * Removes the currently registered push token from persistent storage.
     *
     * @param context {@link Context} the context
     * @return {@code true} if removal succeeded, {@code false} otherwise.
     *
     * @see GeotriggerSharedPreferences#setPushToken(android.content.Context, String)
     * @see GeotriggerSharedPreferences#getPushToken(android.content.Context)
     */
    public static boolean removePushToken(Context context) {
        boolean isRemoved = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != preferences) {
            // This is the only way a string key in this class gets cleared, because
            // setStringPreference refuses to write null or empty values. Removing a key that is
            // absent still commits.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PREF_PUSH_TOKEN);
            isRemoved = editor.commit();
        }
        return isRemoved;
    }

    /**
     * Saves the given icon file name to Shared Preference storage used for easy access
     * during creation of a notification.
     *
     * @param context {@link Context} the context
     * @param iconName the icon file name without extension
     * @return true if successful, otherwise false
     */
    public static boolean setPushIcon(final Context context, final String iconName) {
        return setStringPreference(context, PREF_PUSH_ICON, iconName);
    }

    /**
     * @return String the file name used to refer to the icon for notifications.
     */
    public static String getPushIcon(Context context) {
        return getStringPreference(context, PREF_PUSH_ICON);
    }

    /**
     * @param context {@link Context} the context
     * @return the file name used to refer to the sound for notifications.
     */
    public static String getPushSound(Context context) {
        return getStringPreference(context, PREF_PUSH_SOUND);
    }

    public static boolean setPushSound(final Context context, final String soundName) {
        return setStringPreference(context, PREF_PUSH_SOUND, soundName);
    }

    /**
     * Enables push notification handling.
     *
     * @param context {@link Context} the context
     * @return {@code true} if successfully enabled.
     */
    public static boolean enablePushNotificationHandling(Context context) {
        return setBooleanPreference(context, PREF_PUSH_NOTIFICATION_HANDLING_ENABLED, true);
    }

    /**
     * Disables push notification handling.
     *
     * @param context {@link Context} the context
     * @return {@code true} if successfully disabled.
     */
    public static boolean disablePushNotificationHandling(Context context) {
        return setBooleanPreference(context, PREF_PUSH_NOTIFICATION_HANDLING_ENABLED, false);
    }

    /**
     *
     * @param context {@link Context} the context
     * @return {@code true} if push notification handling is enabled, {@code false} otherwise.
     */
    public static boolean isPushNotificationHandlingEnabled(Context context) {
        // Handling is on by default and stays on until disablePushNotificationHandling has been
        // stored.
        boolean result = DEFAULT_IS_PUSH_NOTIFICATION_HANDLING_ENABLED;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            result = preferences.getBoolean(PREF_PUSH_NOTIFICATION_HANDLING_ENABLED, DEFAULT_IS_PUSH_NOTIFICATION_HANDLING_ENABLED);
        }
        return result;
    }

    /**
     * Checks the push notification config: the sender ID and the push icon.
     * Missing values are logged as warnings.
     *
     * @param context the context
     */
    public static void validatePushConfig(Context context) {
        // Check Sender ID.
        if (TextUtils.isEmpty(getSenderId(context))) {
            GTLog.w(TAG, "Missing push account: Push notifications not enabled.");
        }

        if (TextUtils.isEmpty(getPushIcon(context))) {
            GTLog.w(TAG, "Missing push icon: Push notifications have no icon.");
        }
    }

    /**
     * Sets vibration to be enabled
     *
     * @param context {@link Context} the context
     * @return {@code true} if the setting was saved, false otherwise.
     */
    public static boolean enableVibration(Context context) {
        return setBooleanPreference(context, PREF_SHOULD_VIBRATE, true);
    }

    /**
     * Sets vibration to be disabled
     *
     * @param context {@link Context} the context
     * @return {@code true} if the setting was saved, false otherwise.
     */
    public static boolean disableVibration(Context context) {
        return setBooleanPreference(context, PREF_SHOULD_VIBRATE, false);
    }

    /**
     * @param context {@link Context} the context
     * @return {@code true} if vibration is enabled, false otherwise.
     */
    public static boolean shouldVibrate(Context context) {
        // Vibration is off until enableVibration has been stored.
        boolean shouldVibrate = DEFAULT_SHOULD_VIBRATE;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            shouldVibrate = preferences.getBoolean(PREF_SHOULD_VIBRATE, DEFAULT_SHOULD_VIBRATE);
        }
        return shouldVibrate;
    }

    /**
     * Retrieve the version name ("versionName" attribute value) from the AndroidManifest of the application.
     *
     * @param context the Context used to fetch the PackageManager
     * @return the Application's "versionName" attribute value, or an empty string if it can't be retrieved.
     */
    public static String getPackageVersionFromManifest(Context context) {
        // The empty string is returned when no PackageManager is available or the package lookup
        // fails.
        String versionName = "";
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                // Flags 0 request no optional PackageInfo sections, since only versionName is
                // read.
                final PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                GTLog.w(TAG,"Failed to get application version from AndroidManifest.xml", e);
            }
        }

        return versionName;
    }

    /**
     * Sets whether falling back to the legacy tracker is allowed.
     *
     * @param context the context.
     * @param isEnabled {@code true} to allow fallback, {@code false} otherwise.
     * @return {@code true} if set successfully, {@code false} otherwise.
     */
    public static boolean setLegacyTrackerFallbackAllowed(final Context context, boolean isEnabled) {
        return setBooleanPreference(context, PREF_ALLOW_LEGACY_TRACKER_FALLBACK, isEnabled);
    }

    /**
     * @param context the context.
     * @return {@code true} if falling back to the legacy tracker is allowed, {@code false} if not.
     */
    public static boolean isLegacyTrackerFallbackAllowed(final Context context) {
        // Fallback to the legacy tracker is denied unless it has been explicitly allowed.
        boolean isAllowed = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            isAllowed = preferences.getBoolean(PREF_ALLOW_LEGACY_TRACKER_FALLBACK, false);
        }
        return isAllowed;
    }

    /**
     * Enables or disables certificate pinning
     * @param context the context
     * @param isEnabled whether pinning is enabled
     * @return true if setting succeeded, otherwise false
     */
    public static boolean setSslCertPinningEnabled(final Context context, boolean isEnabled) {
        return setBooleanPreference(context, PREF_ENABLE_SSL_CERT_PINNING, isEnabled);
    }

    /**
     * Checks if SSL cert pinning is enabled.
     * @param context the context
     * @return true if enabled, otherwise false
     */
    public static boolean isSslCertPinningEnabled(final Context context) {
        // Pinning is off until it has been explicitly enabled.
        boolean isEnabled = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            isEnabled = preferences.getBoolean(PREF_ENABLE_SSL_CERT_PINNING, false);
        }
        return isEnabled;
    }

    /**
     * Sets the operational mode for the service.
     * @param operationalMode the operational mode.
     */
    public static boolean setServiceOperationalMode(final Context context, final int operationalMode) {
        return setIntPreference(context, PREF_SERVICE_OPERATIONAL_MODE, operationalMode);
    }

    /**
     * @return the service operational mode. Default is START_STICKY.
     */
    public static int getServiceOperationalMode(final Context context) {
        // A stored mode is returned as-is. Only an absent key, or missing preferences, yields the
        // default of 1.
        int mode = DEFAULT_SERVICE_OPERATIONAL_MODE;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            mode = preferences.getInt(PREF_SERVICE_OPERATIONAL_MODE, DEFAULT_SERVICE_OPERATIONAL_MODE);
        }
        return mode;
    }

    /**
     * Sets the ANDROID_ID value.
     *
     * @param context used for application preferences access
     * @param androidID a unique ID for the device.
     * @return True if setting was successful, otherwise false
     */
    public static boolean setAndroidId(Context context, String androidID) {
        return setStringPreference(context, PREF_ANDROID_ID, androidID);
    }

    /**
     * Gets the saved ANDROID_ID value.
     *
     * @param context used for application preferences access
     * @return The ANDROID_ID value for the current device.
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            androidId = preferences.getString(PREF_ANDROID_ID, null);
        }
        return androidId;
    }

    private static boolean setStringPreference(Context context, String key, String value) {
        boolean commit = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty keys and null or empty values are rejected and return false without touching
        // storage. Passing "" therefore cannot clear a value; use a remove instead.
        if (null != preferences && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and returns whether the change reached persistent
            // storage. apply would return before the write and give no result.
            commit = editor.commit();
        }
        return commit;
    }

    private static boolean setIntPreference(final Context context, final String key, final int value) {
        boolean commit = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike strings, numeric and boolean values are always written, including their default
        // values.
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            commit = editor.commit();
        }
        return commit;
    }

    private static boolean setLongPreference(final Context context, final String key, final long value) {
        boolean commit = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            commit = editor.commit();
        }
        return commit;
    }

    private static boolean setBooleanPreference(Context context, String key, boolean value) {
        boolean commit = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            commit = editor.commit();
        }
        return commit;
    }

    private static String getStringPreference(Context context, String preferenceKey) {
        String configValue = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // null is the only "absent" marker for strings. Because empty strings are never stored
            // through setStringPreference, callers check with TextUtils.isEmpty.
            configValue = preferences.getString(preferenceKey, null);
        }
        return configValue;
    }

}
