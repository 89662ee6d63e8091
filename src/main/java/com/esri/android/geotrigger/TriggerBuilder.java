/*
 * Collects trigger parts through chained setters that only store their value, then assembles them
 * into one JSONObject in build, reading the fields as they are at that call. JSON errors are
 * rethrown unchecked, so callers need no try block.
 */
package com.esri.android.geotrigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the parameters of the Geotrigger API's trigger/create: triggerId, setTags, a condition
 * (direction and geo) and a notification action. Unset parts are left out.
 */
public class TriggerBuilder {

    public static final String DIRECTION_ENTER = "enter";
    public static final String DIRECTION_LEAVE = "leave";

    private String mTriggerId;
    /**
     * Holds the caller's array itself, not a copy, so changes made to it before build show up in
     * the tags sent.
     */
    private String[] mTags;
    private JSONObject mGeo;
    private String mDirection;
    private String mNotificationText;

    public TriggerBuilder setTriggerId(String triggerId) {
        mTriggerId = triggerId;
        return this;
    }

    public TriggerBuilder setTags(String... tags) {
        mTags = tags;
        return this;
    }

    /**
     * A circle around the given point, distance in metres.
     */
    public TriggerBuilder setGeo(double latitude, double longitude, double distance) {
        try {
            // org.json's put throws JSONException for a NaN or infinite coordinate or distance,
            // which is turned here into an IllegalArgumentException.
            mGeo = new JSONObject()
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("distance", distance);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid trigger geo", e);
        }
        return this;
    }

    public TriggerBuilder setDirection(String direction) {
        mDirection = direction;
        return this;
    }

    public TriggerBuilder setNotificationText(String text) {
        mNotificationText = text;
        return this;
    }

    public JSONObject build() {
        try {
            JSONObject params = new JSONObject();
            // put removes the key when the value is null, so an unset triggerId is left out rather
            // than sent as null.
            params.put("triggerId", mTriggerId);
            if (mTags != null) {
                JSONArray tags = new JSONArray();
                for (String tag : mTags) {
                    tags.put(tag);
                }
                params.put("setTags", tags);
            }
            // The condition is always added; with neither direction nor geo set, it goes out as an
            // empty object.
            JSONObject condition = new JSONObject();
            condition.put("direction", mDirection);
            condition.put("geo", mGeo);
            params.put("condition", condition);
            // Only null skips the action; an empty string still yields action.notification.text.
            if (mNotificationText != null) {
                params.put("action", new JSONObject()
                        .put("notification", new JSONObject().put("text", mNotificationText)));
            }
            return params;
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to build trigger", e);
        }
    }
}
