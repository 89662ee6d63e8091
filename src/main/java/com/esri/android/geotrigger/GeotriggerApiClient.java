/*
 * Sends authenticated POST requests to the Geotrigger API on a background executor and reports
 * results on the main thread. runRequest checks for a registered device and a network connection,
 * builds a header array whose index 0 carries the bearer token, wraps the caller's listener so
 * callbacks are posted through a main-looper Handler, then queues synchedGeotriggerPost. That
 * method refreshes an expired token before posting, and retries the same request with the new
 * token after a refresh. It also refreshes and retries when a response body reports a
 * token-expired error code. Play Services availability and carrier name are cached in static
 * fields.
 */
package com.esri.android.geotrigger;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.util.AgoApiClient;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.HttpUtils;
import com.esri.android.geotrigger.internal.util.JsonRequestListener;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public final class GeotriggerApiClient {
	private static String TAG = GeotriggerApiClient.class.getSimpleName();
	/**
	 * Tri-state cache: null means not yet checked; once set by isGooglePlayServicesAvailable it is
	 * reused for every later request in the process.
	 */
	private static Boolean sIsGooglePlayServicesAvailable = null;
	/**
	 * Carrier name cache; getCarrierName queries again whenever this is null or empty.
	 */
	private static String sCarrierName = null;

	private static final String AUTH_HEADER_FORMAT = "Bearer %s";
	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String TRIGGERS_FIELD_ERROR = "error";
	private static final String SDK_NAME = "geotrigger-sdk-android";
	private static final String TRIGGERS_FIELD_ERROR_CODE = "code";

	private GeotriggerApiClient() {
		// no instances, use runRequest()
	}


	/**
	 * use this to perform a triggers request.
	 */
	public static void runRequest(final Context context, final String route, final GeotriggerApiListener listener) {
        // Passes null params, so the request body is built from nothing but the route.
        runRequest(context, route, null, listener);
	}

    public static void runRequest(final Context context, final String route, final JSONObject params, final GeotriggerApiListener listener) {
        // These early failures are reported synchronously on the caller's thread to the unwrapped
        // listener, before anything is queued.
        PortalDevice device = loadDevice(context);

        if (device == null) {
            String message = "Cannot perform Geotrigger API request. Device is not registered or is invalid.";
            GTLog.e(TAG, message);
            listener.onFailure(new Exception(message));
            return;
        }

        if (!HttpUtils.isConnected(context)) {
            String message = "Cannot perform Geotrigger API request. No available network connection.";
            GTLog.e(TAG, message);
            listener.onFailure(new Exception(message));
            return;
        }

        // the authorization header must stay at index 0, it is replaced after a token refresh
        final Header[] requestHeaders = new Header[]{
                new BasicHeader(HTTP_HEADER_AUTHORIZATION, String.format(AUTH_HEADER_FORMAT, device.getAccessToken())),
                new BasicHeader("X-GT-Device-Manufacturer", Build.MANUFACTURER),
                new BasicHeader("X-GT-Device-Hardware", Build.HARDWARE),
                new BasicHeader("X-GT-Device-Model", Build.MODEL),
                new BasicHeader("X-GT-Device-OS", "Android"),
                new BasicHeader("X-GT-Device-Version", Build.VERSION.RELEASE),
                new BasicHeader("X-GT-Package-Name", context.getPackageName()),
                new BasicHeader("X-GT-Package-Version", GeotriggerSharedPreferences.getPackageVersionFromManifest(context)),
                new BasicHeader("X-GT-Client-Name", SDK_NAME),
                new BasicHeader("X-GT-Client-Version", "1.1.0"),
                new BasicHeader("X-GT-Build-Type", "release"),
                new BasicHeader("X-GT-Carrier-Name", getCarrierName(context)),
                new BasicHeader("X-GT-Google-Play-Services", isGooglePlayServicesAvailable(context) ? "available" : "unavailable"),
                new BasicHeader("X-GT-Cert-Pinning", GeotriggerSharedPreferences.isSslCertPinningEnabled(context) ? "1" : "0")
        };

        // ensure that the result from this request is posted to the main thread
        final GeotriggerApiListener threadSafeListener = getThreadSafeListener(new Handler(context.getMainLooper()), listener);

        // synchedGeotriggerPost loads the device again instead of reusing the one above, so it
        // works from the stored state at the time the task runs.
        GeotriggerUtils.THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchedGeotriggerPost(context, route, requestHeaders, params, threadSafeListener);
            }
        });
    }

    /**
     * Synchronized on the class, so only one thread at a time runs this body; a retry from a
     * refresh callback re-enters the method and takes the lock again.
     */
    private static synchronized void synchedGeotriggerPost(final Context context, final String route,
                                                           final Header[] headers, final JSONObject params,
                                                           final GeotriggerApiListener listener) {
        final PortalDevice device = loadDevice(context);

        if (device == null) {
            GTLog.e(
                    TAG,
                    "Cannot perform Geotrigger API request. Device is not registered or is invalid.");
            listener.onFailure(new Exception("Cannot perform Geotrigger API request. Device is not registered or is invalid."));
            return;
        }

        // Times are compared in milliseconds, and an expiry equal to the current time counts as
        // expired. After starting the refresh the method returns, so the POST is sent only from
        // the refresh callback.
        if (device.getExpiresAt() <= System.currentTimeMillis()) {
            // proactively refresh the token
            // whenever that token is refreshed, try to perform the triggers
            // request again.
            JsonRequestListener refreshListener = new JsonRequestListener() {
                // Index 0 of the shared header array is overwritten with the device's new token
                // before the retry, which checks expiry again and then posts with the same route
                // and params.
                @Override
                public void onSuccess(JSONObject result) {
                    // set the new access token on the request headers
                    headers[0] = new BasicHeader(
                            HTTP_HEADER_AUTHORIZATION, String.format(
                            AUTH_HEADER_FORMAT, device.getAccessToken()));

                    // perform the same request again
                    synchedGeotriggerPost(context, route, headers, params, listener);
                }

                // Only the status code reaches the caller; the error body is dropped.
                @Override
                public void onError(JSONObject error, int status) {
                    listener.onFailure(new Exception(String.format("Error '%d' while refreshing token", status)));
                }

                @Override
                public void onFailure(Throwable e) {
                    listener.onFailure(e);
                }
            };

            device.refreshAccessToken(refreshListener);

            return;
        }

        JsonRequestListener requestListener = new JsonRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {

                // A response that arrives as success can still carry an "error" object, so the
                // body is inspected before it is passed on as success.
                JSONObject errorObj = data.optJSONObject(TRIGGERS_FIELD_ERROR);

                if (errorObj != null) {
					/*
					 * couple possible error conditions
					 * 
					 * 1) access token expired
					 * 
					 * 2) invalid parameters
					 */
                    int errorCode = errorObj
                            .optInt(TRIGGERS_FIELD_ERROR_CODE, 400);

                    // A missing code defaults to 400, which falls through to the generic error
                    // path below.
                    if (errorCode == AgoApiClient.HTTP_TOKEN_EXPIRED) {
                        // expired token, refresh and try again
                        // whenever that token is refreshed, try to perform the
                        // triggers request again.
                        final JsonRequestListener requestListener = this;
                        // Refresh errors go to the outer request listener captured above, so they
                        // surface as "Request failed. Status" failures or as the original
                        // throwable.
                        JsonRequestListener refreshListener = new JsonRequestListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                // set the new access token on the request
                                // headers
                                headers[0] = new BasicHeader(
                                        HTTP_HEADER_AUTHORIZATION, String
                                        .format(AUTH_HEADER_FORMAT,
                                                device.getAccessToken()));

                                // perform the same request again
                                synchedGeotriggerPost(context, route, headers, params, listener);
                            }

                            @Override
                            public void onError(JSONObject error, int status) {
                                requestListener.onError(error, status);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                requestListener.onFailure(e);
                            }
                        };

                        device.refreshAccessToken(refreshListener);
                    } else {
                        // Messages are scraped from the serialized JSON text instead of parsed:
                        // for each "message": key, the 10-character key length is skipped, and the
                        // text up to the next quote after the opening quote is taken, with quotes
                        // stripped and "; " appended. Example: for
                        // {"error":{"code":400,"message":"Bad id"}}, the value index lands on the
                        // opening quote, and the result is "Bad id; ".
                        String dataStr = data.toString();
                        String errMsg = "";
                        int index = dataStr.indexOf("\"message\":");
                        // Because the serialized object starts with "{", a match cannot sit at 0,
                        // so the loop stops only on -1; with no message key the failure carries an
                        // empty message.
                        while (index > 0) {
                            int valueIndex = index+10;
                            errMsg += dataStr.substring(valueIndex, dataStr.indexOf("\"", valueIndex+1)).replaceAll("\"", "") + "; ";
                            index = dataStr.indexOf("\"message\":", valueIndex+1);
                        }
                        listener.onFailure(new Exception(errMsg));
                    }
                } else {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onError(JSONObject error, int status) {
                // HTTP-level failure: only the status is reported.
                listener.onFailure(new Exception(String.format("Request failed. Status '%d'", status)));
            }

            @Override
            public void onFailure(Throwable e) {
                listener.onFailure(e);
            }
        };

        // The header array is passed by reference, and a token-expired retry reuses it after
        // replacing index 0.
        HttpUtils.postJson(context, HttpUtils.ALVEVEX_BASE_URL + route,
                params, headers, requestListener);
    }

	/**
	 * A missing device and an unregistered one are logged separately, but both return null, so
	 * callers handle a single case.
	 */
	private static PortalDevice loadDevice(final Context context) {
		PortalDevice device = GeotriggerSharedPreferences.loadDevice(context);

		if (device == null) {
			GTLog.e(TAG, "Unable to load device! Device is null.");
			return null;
		}

		if (!device.isRegistered()) {
			GTLog.e(TAG, "Unable to load device! Device is not valid.");
			return null;
		}

		return device;
	}

    /**
     * make this listener execute in the context of the handler.
     */
    private static GeotriggerApiListener getThreadSafeListener(final Handler  handler,
                                                               final GeotriggerApiListener listener) {
        // Each callback is reposted as a Runnable onto the handler's looper, so the caller's
        // listener runs there rather than on the executor thread.
        return new GeotriggerApiListener() {
            @Override
            public void onSuccess(final JSONObject json) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(json);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e);
                    }
                });
            }
        };
    }

    private static boolean isGooglePlayServicesAvailable(final Context context) {
        if (sIsGooglePlayServicesAvailable == null)
            sIsGooglePlayServicesAvailable = GeotriggerUtils.isGooglePlayServicesAvailable(context);

        return sIsGooglePlayServicesAvailable;
    }

    /**
     * The operator name is fetched from TelephonyManager and stays cached only while it is
     * non-empty, so a device that reports an empty name repeats the lookup on each request.
     */
    private static String getCarrierName(final Context context) {
        if (TextUtils.isEmpty(sCarrierName)) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sCarrierName = telephonyManager.getNetworkOperatorName();
        }

        return sCarrierName;
    }
}
