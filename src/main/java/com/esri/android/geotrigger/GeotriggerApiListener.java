package com.esri.android.geotrigger;

import org.json.JSONObject;

/**
 * Listener is notified whenever the Geotrigger service responds to a {@linkplain Geotrigger} API request.
 */
public interface GeotriggerApiListener {
    /**
     * Called when a Geotrigger Service API request was successful.
     *
     * @param response the result of the request comprised as a JSONObject
     */
    void onSuccess(JSONObject response);

    /**
     * Called when a Geotrigger Service API request failed.
     *
     * @param e contains the cause of the failure.
     */
    void onFailure(Throwable e);
}
