package com.esri.android.geotrigger.internal.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>LocationFix</code> object is a representation of a device's
 * location.
 */
public final class LocationFix extends Location {

    /**
     * Charging battery state.
     */
    public static final String BATTERY_STATE_CHARGING = "charging";

    /**
     * Discharging battery state.
     */
    public static final String BATTERY_STATE_DISCHARGING = "discharging";

    /**
     * Unknown battery state.
     */
    public static final String BATTERY_STATE_UNKNOWN = "unknown";

    private static final int MAX_ACCURACY = 0xff;

    private static final String TAG = "LocationFix";

    private String mBatteryState;

    private String mTrackingProfile;

    /**
     * -1 for battery and vertical accuracy marks "not recorded". A fix built from a plain Location
     * keeps these defaults, along with a null profile, null battery state and a minTime of 0.
     */
    private int mBattery = -1;

    private long mMinTime = 0;

    private float mVerticalAccuracy = -1;

    private JSONObject mProperties;

    /**
     * Creates a LocationFix from the current row of a database cursor.
     */
    public LocationFix(Cursor c) {
        // Every column read here must also be written by toContentValues, or rows will not
        // round-trip.
        super(c.getString(c.getColumnIndex("provider")));

        setAltitude(c.getDouble(c.getColumnIndex("altitude")));
        setBattery(c.getInt(c.getColumnIndex("battery")));
        setBatteryState(c.getString(c.getColumnIndex("batteryState")));
        setBearing(c.getFloat(c.getColumnIndex("bearing")));
        setTime(c.getLong(c.getColumnIndex("timestamp")));
        setAccuracy(c.getFloat(c.getColumnIndex("accuracy")));
        setLatitude(c.getDouble(c.getColumnIndex("latitude")));
        setLongitude(c.getDouble(c.getColumnIndex("longitude")));
        setMinTime(c.getLong(c.getColumnIndex("minTime")));
        setTrackingProfile(c.getString(c.getColumnIndex("trackingProfile")));
        setSpeed(c.getFloat(c.getColumnIndex("speed")));
        setVerticalAccuracy(c.getFloat(c.getColumnIndex("verticalAccuracy")));
        // A properties value that fails to parse is logged and dropped, and the fix is still built
        // without properties. An empty or null string leaves properties null.
        try {
            final String properties = c.getString(c.getColumnIndex("properties"));
            if (!TextUtils.isEmpty(properties)) {
                setProperties(new JSONObject(properties));
            }
        } catch (Exception e) {
            GTLog.e(TAG, "Error while attempting to retrieve location fix from database:", e);
        }
    }

    /**
     * Copy constructor.
     *
     * @param l Location whose properties will be copied.
     */
    public LocationFix(Location l) {
        // Only the Location fields are copied. Battery, profile, minTime, vertical accuracy and
        // properties stay at their defaults.
        super(l);
    }

    /**
     * Sets the type of tracking profile that was in effect at the time
     * the LocationFix was recorded.
     *
     * @param trackingProfile Tracking profile in effect when the LocationFix was recorded.
     */
    @SuppressWarnings("unused")
    public void setTrackingProfile(String trackingProfile) {
        mTrackingProfile = trackingProfile;
    }

    /**
     * Gets the type of tracking profile that was in effect at the time
     * the LocationFix was recorded.
     *
     * @return Tracking profile in effect when the LocationFix was recorded.
     */
    public String getTrackingProfile() {
        return mTrackingProfile;
    }

    /**
     * Sets the battery level of the device when the LocationFix was recorded.
     */
    public void setBattery(int level) {
        mBattery = level;
    }

    /**
     * The battery level of the device when the LocationFix was recorded.
     *
     * @return The battery level of the device when this LocationFix was recorded.
     */
    public int getBattery() {
        return mBattery;
    }

    /**
     * Sets the state of the device battery.
     *
     * @param state One of {@link #BATTERY_STATE_CHARGING}, {@link #BATTERY_STATE_DISCHARGING},
     *              or {@link #BATTERY_STATE_UNKNOWN}.
     */
    public void setBatteryState(String state) {
        mBatteryState = state;
    }

    /**
     * Gets the state of the device battery.
     *
     * @return One of {@link #BATTERY_STATE_CHARGING}, {@link #BATTERY_STATE_DISCHARGING}, or
     * {@link #BATTERY_STATE_UNKNOWN}.
     */
    public String getBatteryState() {
        return mBatteryState;
    }

    /**
     * Sets the minimum time value recorded with this LocationFix.
     */
    public void setMinTime(long minTime) {
        mMinTime = minTime;
    }

    /**
     * Gets the minimum time value recorded with this LocationFix.
     *
     * @return The minimum time value.
     */
    @SuppressWarnings("unused")
    public long getMinTime() {
        return mMinTime;
    }

    /**
     * The accuracy of the altitude in meters.
     */
    @SuppressWarnings("unused")
    public float getVerticalAccuracy() {
        return mVerticalAccuracy;
    }

    /**
     * Sets the accuracy of the altitude in meters.
     */
    public void setVerticalAccuracy(float accuracy) {
        mVerticalAccuracy = accuracy;
    }

    /**
     * Returns the content values (for database insertion) that this LocationFix represents.
     */
    public ContentValues toContentValues() {
        // Keys here must match the column names the Cursor constructor reads back.
        final ContentValues values = new ContentValues();
        values.put("altitude", getAltitude());
        values.put("battery", getBattery());
        values.put("batteryState", getBatteryState());
        values.put("bearing", getBearing());
        values.put("timestamp", getTime());
        values.put("accuracy", getAccuracy());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("minTime", getMinTime());
        values.put("trackingProfile", getTrackingProfile());
        values.put("provider", getProvider());
        values.put("speed", getSpeed());
        values.put("verticalAccuracy", getVerticalAccuracy());

        // The properties column is left out entirely when there are none, so the Cursor
        // constructor reads it back as empty and leaves properties null.
        if (mProperties != null) {
            values.put("properties", getProperties().toString());
        }
        return values;
    }

    /**
     * The JSON representation of the LocationFix.
     */
    public JSONObject toJson() {
        // The upload form is a narrower view than the database row: minTime, provider and
        // verticalAccuracy are not included here. The timestamp is a formatted string, not raw
        // milliseconds.
        final JSONObject json = new JSONObject();
        try {
            json.put("timestamp", GeotriggerUtils.formatTimestamp(getTime()));
            json.put("altitude", getAltitude());
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("bearing", getBearing());
            json.put("trackingProfile", getTrackingProfile());
            // Location speed is in m/s, so multiplying by 3.6 gives km/h. For example, 10 m/s
            // becomes 36 km/h.
            json.put("speed", (getSpeed() * (3.6f))); // Convert to km/h
            json.put("accuracy", getAccuracy());
            json.put("batteryState", getBatteryState());
            json.put("battery", getBattery());
            if (mProperties != null) {
                json.put("properties", getProperties());
            }
        } catch (JSONException e) {
            GTLog.e(TAG, "Error while converting LocationFix to a JSONObject:", e);
        }
        return json;
    }

    /**
     * Populates the battery data fields of this LocationFix object.
     *
     * @param c The Context used to read the sticky battery broadcast.
     */
    public void populateBatteryState(Context c) {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        final Intent batteryStatus = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The raw EXTRA_LEVEL is stored without dividing by EXTRA_SCALE. It is -1 when the extra
        // is absent.
        setBattery(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        // This resolves to the private int overload, which maps the platform status code to one of
        // the BATTERY_STATE_* strings.
        setBatteryState(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
    }

    /**
     * Sets a JSONObject to associate with this LocationFix.
     *
     * @param properties JSONObject to associate with the next location
     *                   update that is uploaded to the Geotrigger server.
     */
    public void setProperties(JSONObject properties) {
        mProperties = properties;
    }

    /**
     * Gets a JSONObject associated with this LocationFix.
     *
     * @return The associated JSONObject, or <code>null</code> if none was set.
     */
    @SuppressWarnings("unused")
    public JSONObject getProperties() {
        return mProperties;
    }

    private void setBatteryState(int state) {
        switch (state) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
            // A full battery counts as charging.
            case BatteryManager.BATTERY_STATUS_FULL:
                mBatteryState = BATTERY_STATE_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                mBatteryState = BATTERY_STATE_DISCHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                mBatteryState = BATTERY_STATE_UNKNOWN;
                break;
            // Any status code not listed here, including the -1 fallback, maps to unknown.
            default:
                mBatteryState = BATTERY_STATE_UNKNOWN;
                break;
        }
    }
}
