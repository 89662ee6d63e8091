/*
 * Holds one device's credentials for the ArcGIS Online geotrigger service and drives its
 * registration and push-token upload. The three-argument constructor starts an anonymous device
 * registration right away. The seven-argument one restores saved credentials with no network call.
 * After a successful registration, setCredentials stores the result, a scoped READY broadcast goes
 * out, and GCM registration starts, which passes the token to GeotriggerService. updatePushToken
 * uploads the token and refreshes the access token when the server reports it has expired. Failed
 * attempts are retried after delays of (2^n - 1) / 2 seconds, posted through a Handler on the main
 * looper, while callbacks update the shared credential fields.
 */
package com.esri.android.geotrigger.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.internal.util.AgoApiClient;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.JsonRequestListener;
import com.esri.android.geotrigger.internal.util.PortaletteApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PortalDevice {

  private static final String TAG = "PortalDevice";

  /**
   * Sent through GeotriggerUtils.sendScopedBroadcast after every failed registration attempt, not
   * only the last, because each failure both broadcasts and schedules another try.
   */
  public static final String ACTION_DEVICE_REGISTER_FAIL =
      "com.esri.android.geotrigger.action.DEVICE_REGISTER_FAIL";
  /**
   * Broadcast only from sendDeviceReadyBroadcast, and only when isRegistered holds after new
   * credentials are stored.
   */
  public static final String ACTION_READY =
      "com.esri.android.geotrigger.action.READY";
  public static final String ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";

  /**
   * Both push-token actions carry the token under EXTRA_PUSH_TOKEN, so receivers can tell which
   * token the outcome refers to.
   */
  public static final String ACTION_PUSH_TOKEN_REGISTERED =
      "com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTERED";
  public static final String ACTION_PUSH_TOKEN_REGISTER_FAIL =
      "com.esri.android.geotrigger.action.PUSH_TOKEN_REGISTER_FAIL";

  public static final String EXTRA_APP = "app";
  public static final String EXTRA_SENDER = "sender";
  public static final String EXTRA_PUSH_TOKEN = "push_token";

  private String mAccessToken;
  private String mClientId;
  private Context mContext;
  private String mDeviceId;
  private Handler mHandler;
  private String mRefreshToken;
  /**
   * Epoch milliseconds already reduced by TOKEN_EXPIRY_BUFFER, so it marks a point one minute
   * before the server's stated expiry.
   */
  private long mExpiresAt;
  private String mSenderId;
  /**
   * The retry check runs after a failure on attempt n, and only n > 10 stops it. A token upload
   * therefore gets at most 11 tries in one chain.
   */
  private static final int MAX_PUSH_TOKEN_UPDATE_ATTEMPTS = 10;
  private static final long TOKEN_EXPIRY_BUFFER = 60000; // 1 min in millis

  /**
   * Registration starts inside the constructor, so the object is returned before it has a device
   * ID or tokens. Callers learn of completion only through the READY or DEVICE_REGISTER_FAIL
   * broadcasts.
   */
  public PortalDevice(String clientId, String senderId, Context context) {
    mContext = context;
    // Retries are posted to this main-looper Handler. Each retry only schedules work, and the
    // request itself is handed back to the background executor.
    mHandler = new Handler(mContext.getMainLooper());
    mClientId = clientId;
    mSenderId = senderId;
    registerDevice();
  }

  /**
   * Rebuilds a device from stored values without contacting the server and without sending READY.
   */
  public PortalDevice(String clientId, String deviceId, String accessToken, long expiresAt,
      String refreshToken, String senderId, Context context) {
    mContext = context;
    mHandler = new Handler(mContext.getMainLooper());
    mClientId = clientId;
    mDeviceId = deviceId;
    mAccessToken = accessToken;
    mExpiresAt = expiresAt;
    mRefreshToken = refreshToken;
    mSenderId = senderId;
  }

  /**
   * Equality covers all six credential fields. TextUtils.equals treats two nulls as equal, so two
   * unregistered devices with the same client and sender IDs compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof PortalDevice) {
      PortalDevice other = (PortalDevice) o;
      return TextUtils.equals(other.getClientId(), mClientId) && TextUtils.equals(other.getSenderId(), mSenderId)
          && TextUtils.equals(other.getDeviceId(), mDeviceId) && TextUtils.equals(other.getAccessToken(), mAccessToken)
          && other.getExpiresAt() == mExpiresAt && TextUtils.equals(other.getRefreshToken(), mRefreshToken);
    } else {
      return false;
    }
  }

  /**
   * Uses exactly the fields that equals compares, so equal objects hash alike. A null string adds
   * 0 at its step.
   */
  @Override
  public int hashCode() {
    int code = 17;
    code = 31 * code + (mClientId != null ? mClientId.hashCode() : 0);
    code = 31 * code + (mSenderId != null ? mSenderId.hashCode() : 0);
    code = 31 * code + (mDeviceId != null ? mDeviceId.hashCode() : 0);
    code = 31 * code + (mAccessToken != null ? mAccessToken.hashCode() : 0);
    code = 31 * code + Long.valueOf(mExpiresAt).hashCode();
    code = 31 * code + (mRefreshToken != null ? mRefreshToken.hashCode() : 0);
    return code;
  }


  /**
   * Starts the registration chain with attempt counter 1, which sets the first retry delay.
   */
  protected void registerDevice() {
    registerDevice(1);
  }

  /**
   * Has no attempt cap: registration is retried until it succeeds, with the delay growing each
   * time.
   */
  private void registerDevice(final int attempts) {

    GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("expiration", "-1");
        AgoApiClient.post(mContext, mClientId, "oauth2/registerDevice", params,
            new JsonRequestListener() {
              @Override
              public void onSuccess(JSONObject response) {
                JSONObject device = response.optJSONObject("device");
                JSONObject deviceToken = response.optJSONObject("deviceToken");
                String deviceId = device.optString("deviceId");
                String accessToken = deviceToken.optString("access_token");
                // The lifetime in seconds becomes an absolute deadline. For example, expires_in
                // 7200 gives 7200 * 1000 - 60000 = 7,140,000 ms from now.
                long expiresAt =
                    System.currentTimeMillis()
                        + (deviceToken.optInt("expires_in") * 1000 - TOKEN_EXPIRY_BUFFER);
                String refreshToken = deviceToken.optString("refresh_token");

                // Credentials are assigned even if incomplete. setCredentials persists them only
                // when isRegistered holds, and the READY broadcast checks the same condition
                // again.
                setCredentials(mClientId, deviceId, accessToken, expiresAt, refreshToken, mSenderId);

                sendDeviceReadyBroadcast();

                // Push registration is attempted only when a sender ID was supplied. The device
                // stays registered either way.
                if (!TextUtils.isEmpty(mSenderId)) {
                  registerForPushToken(mSenderId);
                } else {
                  GTLog
                      .w(
                          TAG,
                          "Could not register this device for GCM notifications. Missing GCM sender ID.");
                }
              }

              @Override
              public void onError(JSONObject response, int statusCode) {
                sendFailureIntent();
                GTLog.e(TAG,
                    String.format("Failed to register device! Status '%d'", statusCode));
                retry();
              }

              @Override
              public void onFailure(Throwable e) {
                sendFailureIntent();
                GTLog.e(TAG, "Failed to register device!", e);
                retry();
              }

              private void retry() {
                // Attempt 1 waits (2 - 1) / 2 = 0.5 s, attempt 2 waits 1.5 s, and attempt 3 waits
                // 3.5 s, so each delay roughly doubles.
                double seconds = (Math.pow(2, attempts) - 1) / 2.0;
                mHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    // Passes the incremented counter so that the next failure waits longer.
                    PortalDevice.this.registerDevice(attempts + 1);
                  }
                }, Math.round(seconds * 1000));
              }

              private void sendFailureIntent() {
                GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_DEVICE_REGISTER_FAIL);
              }
            });
      }
    });

  }

  /**
   * Public entry that resets the attempt counter to 1. It is also used to restart after an
   * access-token refresh.
   */
  public void updatePushToken(String pushToken) {
    updatePushToken(pushToken, 1);
  }

  /**
   * Skips the upload only when the same token is already stored and the last upload was confirmed.
   * Any other case clears the success flag and uploads again.
   */
  private void updatePushToken(final String pushToken, final int attempts) {

    boolean tokenSavedAlready = false;
    final String existingPushToken = GeotriggerSharedPreferences.getPushToken(mContext);
    // A null token never counts as already saved, so it is always written to preferences and sent.
    if (pushToken != null && pushToken.equals(existingPushToken)) {
      tokenSavedAlready = true;
    }

    boolean tokenSuccessfullyUpdated = false;
    if (GeotriggerSharedPreferences.getPushTokenUpdateSuccess(mContext) && tokenSavedAlready) {
      tokenSuccessfullyUpdated = true;
    }

    if (tokenSuccessfullyUpdated) {
      GTLog.v(TAG, "Not updating GCM Registration ID. ID already sent to AGO.");
    } else {
      // Cleared before uploading so that the flag becomes true only once the server confirms this
      // particular token. An interrupted upload is then retried on the next call.
      GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, false);
      if (!tokenSavedAlready) {
        // save to preferences only if we haven't done so already
        GeotriggerSharedPreferences.setPushToken(mContext, pushToken);
      }

      // Without stored credentials, the token is only kept in preferences. A later call after
      // registration can then send it.
      if (isRegistered() && !TextUtils.isEmpty(mAccessToken)) {
        if (!TextUtils.isEmpty(mClientId) || !TextUtils.isEmpty(mDeviceId)) {
          final HashMap<String, String> params = new HashMap<String, String>();
          params.put("token", mAccessToken);
          params.put("gcmRegistrationId", pushToken);
          // The update URL names both the app and the device, so both IDs must be present for the
          // request to target this device.
          final String url = String.format("oauth2/apps/%s/devices/%s/update", mClientId, mDeviceId);

          GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
              PortaletteApiClient.post(mContext, mClientId, url, params, new JsonRequestListener() {
                @Override
                public void onSuccess(JSONObject response) {
                  GTLog.d(TAG, "Successfully sent the current GCM token to the server.");
                  GeotriggerSharedPreferences.setPushTokenUpdateSuccess(mContext, true);
                  sendIntent(ACTION_PUSH_TOKEN_REGISTERED);

                }

                @Override
                public void onError(JSONObject response, int statusCode) {
                  GTLog
                      .e(TAG,
                          String.format(
                              "Failed to send the current GCM token to the server! Status '%d'",
                              statusCode));
                  // On an expired token, the access token is refreshed and the upload restarts
                  // through the public overload, which resets the attempt counter to 1.
                  if (statusCode == PortaletteApiClient.HTTP_TOKEN_EXPIRED) {
                    // refresh access_token
                    final JsonRequestListener outerListener = this;
                    refreshAccessToken(new JsonRequestListener() {
                      @Override
                      public void onSuccess(JSONObject response) {
                        // successfully refreshed access token, now trying updating push token again
                        updatePushToken(pushToken);
                      }

                      @Override
                      public void onError(JSONObject response, int statusCode) {
                        // failed to refresh access token
                        outerListener.onError(response, statusCode);
                      }

                      @Override
                      public void onFailure(Throwable e) {
                        // failed to refresh access token
                        outerListener.onFailure(e);
                      }
                    });
                  } else {
                    sendIntent(ACTION_PUSH_TOKEN_REGISTER_FAIL);
                    // sending the push token to the server failed, try again in (2^n - 1) / 2 seconds
                    retry();
                  }
                }

                @Override
                public void onFailure(Throwable e) {
                  GTLog.e(TAG, "Failed to send the current GCM token to the server!", e);
                  sendIntent(ACTION_PUSH_TOKEN_REGISTER_FAIL);
                  // sending the push token to the server failed, try again in (2^n - 1) / 2 seconds
                  retry();
                }

                private void retry() {
                  // With attempts = 4 the delay is (16 - 1) / 2 = 7.5 s, which rounds to 7500 ms.
                  double seconds = (Math.pow(2, attempts) - 1) / 2.0;

                  // Once the cap is passed, no further retry is scheduled and the chain ends with
                  // only a warning. The success flag stays false, so a later call will try again.
                  if (attempts > MAX_PUSH_TOKEN_UPDATE_ATTEMPTS) {
                    GTLog
                        .w(
                            TAG,
                            String
                                .format(
                                    "Failed to upload GCM token to ArcGIS Online after %d attempts.",
                                    MAX_PUSH_TOKEN_UPDATE_ATTEMPTS));
                  } else {
                    mHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        PortalDevice.this.updatePushToken(pushToken, attempts + 1);
                      }
                    }, Math.round(seconds * 1000));
                  }
                }

                private void sendIntent(String action) {
                  // Each outcome broadcast includes the token that this chain was uploading.
                  Bundle extras = new Bundle();
                  extras.putString(PortalDevice.EXTRA_PUSH_TOKEN, pushToken);
                  GeotriggerUtils.sendScopedBroadcast(mContext, action, extras);
                }
              });
            }
          });


        } else {
          GTLog
              .w(
                  TAG,
                  "Unable to send GCM Registration ID to ArcGIS Online. "
                      + "Missing client ID or device ID. Please verify your client ID and make sure that the device ready event is being fired.");
        }
      } else {
        GTLog
            .w(TAG,
                "Unable to send GCM Registration ID to ArcGIS Online. Device has not completed registration.");
      }
    }
  }

  /**
   * Reports the result only through the given listener. A missing refresh token fails at once,
   * without any request.
   */
  public void refreshAccessToken(final JsonRequestListener listener) {
    if (TextUtils.isEmpty(mRefreshToken)) {
      listener.onFailure(new Exception(
          "Failed to refresh access token: No refresh_token available."));
    } else {
      Map<String, String> params = new HashMap<String, String>();
      params.put("grant_type", "refresh_token");
      params.put("refresh_token", mRefreshToken);
      AgoApiClient.post(mContext, mClientId, "oauth2/token", params, new JsonRequestListener() {
        @Override
        public void onSuccess(JSONObject response) {
          // An empty access_token in an otherwise successful response is treated as a failure, and
          // the current credentials are left untouched.
          String accessToken = response.optString("access_token");
          if (!TextUtils.isEmpty(accessToken)) {
            mAccessToken = accessToken;
            // The same one-minute buffer applies here. For example, expires_in 3600 yields
            // 3,540,000 ms from now.
            mExpiresAt =
                System.currentTimeMillis()
                    + (1000 * response.optLong("expires_in") - TOKEN_EXPIRY_BUFFER);
            String refreshToken = response.optString("refresh_token");
            // Keeps the old refresh token when the response does not return a new one, so later
            // refreshes still work.
            if (!TextUtils.isEmpty(refreshToken)) {
              mRefreshToken = refreshToken;
            }
            // Saved before the listener is notified, so anything the listener triggers sees the
            // refreshed credentials in preferences too.
            GeotriggerSharedPreferences.saveDevice(mContext, PortalDevice.this);
            listener.onSuccess(response);
          } else {
            listener.onFailure(new Exception("Unable to register device with ArcGIS Online."));
          }

        }

        // Server errors are passed on as onFailure with the status in the message, so callers
        // never receive onError from this method.
        @Override
        public void onError(JSONObject response, int statusCode) {
          listener.onFailure(new Exception(String.format(
              "Failed to refresh access_token. Status '%d'", statusCode)));
        }

        @Override
        public void onFailure(Throwable e) {
          listener
              .onFailure(new Exception(String.format("Failed to refresh access_token: %s", e)));
        }
      });
    }
  }

  public void registerForPushToken(String sender) {
    if (!TextUtils.isEmpty(sender)) {
      // GoogleCloudMessaging.register is a blocking network call, so this method belongs on a
      // background thread, as in the registration callback.
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
      String gcmToken = null;
      try {
        // Register for GCM; throws if registration is not possible
        gcmToken = gcm.register(sender);
        GTLog.d(TAG, "Registering for Push Token");
      } catch (IOException e) {
        GTLog
            .w(TAG,
                "Failed to initialize GCM! Please ensure that the required permissions are declared in AndroidManifest.xml");
      }

      if (gcmToken != null) {
        // Persist the push token
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The service is started only when GeotriggerSharedPreferences.setPushToken reports a
        // successful save.
        if (sharedPrefs != null) {
          if (GeotriggerSharedPreferences.setPushToken(mContext, gcmToken)) {

            // Upload push token information to Trigger service
            Intent uploadIntent = new Intent(mContext, GeotriggerService.class);
            uploadIntent.setAction(GeotriggerService.ACTION_SEND_PUSH_TOKEN);
            uploadIntent.putExtra(GeotriggerService.EXTRA_PUSH_TOKEN, gcmToken);
            mContext.startService(uploadIntent);
          }
        }
      }
    } else {
      GTLog.e(TAG, "Unable to register for GCM. Please ensure you have provided a Sender ID.");
    }
  }

  /**
   * Returns the unique ID for the Device.
   * 
   * @return The Device ID associated with the ArcGIS Online account.
   */
  public String getDeviceId() {
    return mDeviceId;
  }

  /**
   * Returns the ClientId value.
   * 
   * @return The ClientID used for requests to the ArcGIS Online service.
   */
  public String getClientId() {
    return mClientId;
  }

  /**
   * Returns the access token issued for the Device.
   * 
   * @return The access token used for requests to the ArcGISOnline service.
   */
  public String getAccessToken() {
    return mAccessToken;
  }

  /**
   * Returns the time in milliseconds when the Access Token will expire. Time is measured in
   * milliseconds since midnight, January 1, 1970 UTC.
   * 
   * @return The epoch time when the access token will expire.
   */
  public long getExpiresAt() {
    return mExpiresAt;
  }

  /**
   * Returns the refresh token generated for the device.
   * 
   * @return The refresh_token used to renew an access_token when it expires.
   */
  public String getRefreshToken() {
    return mRefreshToken;
  }

  /**
   * Returns the sender id for this device for GCM notification registration.
   * 
   * @return The sender id used for GCM notification registration.
   */
  public String getSenderId() {
    return mSenderId;
  }

  /**
   * Requires four non-empty strings. It does not look at mExpiresAt, so an expired access token
   * still counts as registered.
   */
  public boolean isRegistered() {
    return !TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mDeviceId)
        && !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mRefreshToken);
  }

  /**
   * Guarded so that READY is not announced with incomplete credentials.
   */
  private void sendDeviceReadyBroadcast() {
    if (isRegistered()) {
      GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_READY);
    }
  }

  /**
   * Replaces all six fields in memory before checking them. Incomplete values stay in memory but
   * are not persisted, and only an error is logged.
   */
  private void setCredentials(String clientId, String deviceId, String accessToken, long expiresAt,
      String refreshToken, String senderId) {
    mClientId = clientId;
    mDeviceId = deviceId;
    mAccessToken = accessToken;
    mExpiresAt = expiresAt;
    mRefreshToken = refreshToken;
    mSenderId = senderId;

    if (isRegistered()) {
      GeotriggerSharedPreferences.saveDevice(mContext, this);
    } else {
      GTLog.e(TAG, "Device credentials are invalid!");
    }
  }
}
