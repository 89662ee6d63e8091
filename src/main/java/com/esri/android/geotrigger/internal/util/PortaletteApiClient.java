package com.esri.android.geotrigger.internal.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A wrapper around the HttpUtils class for making requests against the portalette service. This
 * class is synchronized.
 */
public class PortaletteApiClient {

    /**
     * The HTTP token expired status code
     */
    public static final int HTTP_TOKEN_EXPIRED = 498;

    /**
     * Both client_id and f=json are put into every request's params and overwrite any caller
     * entries with those keys.
     */
    public static final String FIELD_CLIENT_ID_KEY = "client_id";
    public static final String FIELD_FORMAT_KEY = "f";
    public static final String FIELD_FORMAT = "json";

    public static final String FIELD_ERROR = "error";
    public static final String FIELD_ERROR_CODE = "code";

    // hidden constructor
    private PortaletteApiClient() { }

    /**
     * Build and execute a request against the portalette service.
     *
     * @param context  the application's context
     * @param clientId The client id of the device making of the request
     * @param endpoint the portalette endpoint
     * @param params   the query params with the request
     * @param listener a JsonRequestListener
     */
    synchronized public static void post(final Context context, final String clientId,
                                         final String endpoint, Map<String, String> params,
                                         final JsonRequestListener listener) {

        // The whole request, callbacks included, runs under the class lock, so posts run one at a
        // time. The caller's map is modified in place, so it must be mutable.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put(FIELD_CLIENT_ID_KEY, clientId);
        params.put(FIELD_FORMAT_KEY, FIELD_FORMAT);

        // The base already ends in "/", so endpoint should not begin with one.
        String url = HttpUtils.PORTALETTE_URL_BASE + endpoint;

        HttpUtils.postFormEncoded(context, url, params, null,
                new JsonRequestListener() {

                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        // The service can answer 200 with an "error" object. That case goes to
                        // onError, using the code from the body, or 400 when the code is missing
                        // or not numeric.
                        JSONObject error = jsonResponse.optJSONObject(FIELD_ERROR);
                        if (error != null) {
                            int errorCode = error.optInt(FIELD_ERROR_CODE, 400);
                            listener.onError(jsonResponse, errorCode);
                        } else {
                            listener.onSuccess(jsonResponse);
                        }
                    }

                    @Override
                    public void onError(JSONObject response, int statusCode) {
                        listener.onError(response, statusCode);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        listener.onFailure(error);
                    }
                });
    }
}
