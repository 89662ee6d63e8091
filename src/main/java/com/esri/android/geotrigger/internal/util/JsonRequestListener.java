package com.esri.android.geotrigger.internal.util;

import org.json.JSONObject;

/**
 * HttpUtils calls these synchronously on the requesting thread. Usually one callback fires per
 * request, but a listener that throws from onSuccess or onError also receives onFailure.
 */
public interface JsonRequestListener {

    /**
     * Executed in the case of a successful http response.
     *
     * @param response a JSONObject containing the response body
     */
    public void onSuccess(JSONObject response);

    /**
     * Executed in the case of a successful HTTP response, but with a service error. This may
     * be as a result of an error communicating with the service or a well-formed response
     * from the service indicating an error occurred while servicing the request.
     *
     * @param response   a JSONObject containing a well-formed error response body
     * @param statusCode the HTTP status code of the request
     */
    public void onError(JSONObject response, int statusCode);

    /**
     * Executed in the case of an HTTP error.
     *
     * @param error a wrapped HTTP exception
     */
    public void onFailure(Throwable error);
}
