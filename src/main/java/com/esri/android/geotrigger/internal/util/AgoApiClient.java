package com.esri.android.geotrigger.internal.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client for the Arcgis.com REST API.
 *
 * @hide
 */
public class AgoApiClient {

    /**
     * Error code returned by the Arcgis.com REST API to signify an invalid/expired token.
     */
    public static final int HTTP_TOKEN_EXPIRED = 498;

    /**
     * JSON field for an authentication token.
     */
    public static final String FIELD_AUTH_TOKEN = "token";

    /**
     * JSON field for the access token.
     */
    public static final String FIELD_ACCESS_TOKEN = "access_token";

    /**
     * JSON field for the refresh token.
     */
    public static final String FIELD_REFRESH_TOKEN = "refresh_token";

    /**
     * JSON field denoting the token expiration.
     */
    public static final String FIELD_TOKEN_EXPIRES = "expiration";

    /**
     * JSON field denoting the amount of time until the token identified by
     * <code>FIELD_ACCESS_TOKEN</code> expires.
     */
    public static final String FIELD_EXPIRES_IN = "expires_in";

    /**
     * JSON field name used to identify the GCM registration token for a specific device.
     */
    public static final String FIELD_GCM_TOKEN = "gcmRegistrationId";

    /**
     * JSON field name used to identify the device token for a specific device.
     */
    public static final String FIELD_DEVICE_TOKEN = "deviceToken";

    /**
     * JSON field name used to identify the device ID for a registered device.
     */
    public static final String FIELD_DEVICE_ID = "deviceId";

    /**
     * JSON field name used to identify a Device JSONObject. (This is not the same as
     * device token or gcm token.)
     */
    public static final String FIELD_DEVICE_OBJECT = "device";

    /**
     * JSON field name denoting which type of grant_type is being used to authenticate.
     */
    public static final String FIELD_GRANT_TYPE = "grant_type";

    /**
     * JSON field name denoting the error object, if any, returned by the Arcgis.com REST
     * API.
     */
    public static final String FIELD_ERROR = "error";

    /**
     * JSON field name denoting the error message, if any, returned by the Arcgis.com REST
     * API.
     */
    public static final String FIELD_ERROR_MESSAGE = "message";

    /**
     * JSON field name denoting the error code, if any, returned by the Arcgis.com REST
     * API.
     */
    public static final String FIELD_ERROR_CODE = "code";

    /**
     * JSON key whose value should be set to the <clientId> parameter passed in to
     * the <code>post</code> method.
     */
    public static final String FIELD_CLIENT_ID_KEY = "client_id";

    /**
     * Format key.
     */
    public static final String FIELD_FORMAT_KEY = "f";

    /**
     * Format value, this value changes the API response to return JSON objects.
     */
    public static final String FIELD_FORMAT = "json";

    private AgoApiClient() {
    }

    /**
     * Performs a <code>POST</code> request to a Arcgis.com REST endpoint.
     *
     * @param context         Context passed to the underlying HTTP request.
     * @param clientId        Client id.
     * @param endpoint        Resource to access.
     * @param params          Optional form parameters. May be <code>null</code>.
     * @param requestListener Listener for receiving callbacks.
     */
    public synchronized static void post(
            Context context,
            String clientId,
            String endpoint,
            Map<String, String> params,
            final JsonRequestListener requestListener) {

        // A caller-supplied map is modified in place. The two entries below overwrite any
        // client_id or f the caller set.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // Every request carries the client id and asks for a JSON response through f=json.
        params.put(FIELD_CLIENT_ID_KEY, clientId);
        params.put(FIELD_FORMAT_KEY, FIELD_FORMAT);

        // The endpoint is appended as is to the sharing base URL, so it must not start with a
        // slash.
        HttpUtils.postFormEncoded(context,
                HttpUtils.AGO_URL_BASE + endpoint,
                params,
                null,
                new JsonRequestListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The API can report errors inside a successful HTTP response. Such bodies
                        // are routed to onError instead of onSuccess.
                        JSONObject error =
                                response.optJSONObject(FIELD_ERROR);
                        if (error != null) {
                            // An error object without a numeric code is reported as 400.
                            int code =
                                    error.optInt(FIELD_ERROR_CODE, 400);
                            requestListener.onError(response, code);
                        } else {
                            requestListener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(JSONObject errorObject, int code) {
                        // Transport-level errors and failures are passed through unchanged.
                        requestListener.onError(errorObject, code);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        requestListener.onFailure(e);
                    }
                });
    }
}
