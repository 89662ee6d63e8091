/*
 * Base for trackers that holds the tracking profile and drives periodic uploads on the main
 * thread. configureForProfile changes profile only when GeotriggerUtils.canSwitchToProfile allows
 * it. It then starts a repeating timer for fine, stops it for adaptive or rough, and for off fires
 * one final uploadIntervalReached before halting. The timer is an UploadIntervalRunnable on
 * mHandler that calls uploadIntervalReached and reposts itself; setUploadInterval and
 * cancelUploadInterval start and stop it.
 */
package com.esri.android.geotrigger.internal.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import org.json.JSONObject;

/**
 * Base tracker class.
 *
 * @hide
 */
public abstract class Tracker {

    /**
     * Upload interval used by the fine tracking profile.
     */
    public static final long FINE_PROFILE_UPLOAD_RATE = 8 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Upload interval for the rough tracking profile.
     */
    public static final long ROUGH_PROFILE_UPLOAD_RATE = 5 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Maximum upload interval.
     */
    public static final long MAX_UPLOAD_RATE = 8 * DateUtils.SECOND_IN_MILLIS;

    /**
     * The minimum amount of time between location updates fired by the
     * location manager.
     */
    public static final long MIN_LOCATION_UPDATE_INTERVAL = 5 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Location update interval for the fine tracking profile.
     */
    public static final long FINE_PROFILE_LOCATION_UPDATE_INTERVAL = 5 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Location update interval for the rough tracking profile.
     */
    public static final long ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;

    protected static final String RESPONSE_FIELD_HOP = "hop";

    private static final String TAG = "Tracker";

    private UploadIntervalRunnable mUploadIntervalRunnable;

    protected Context mContext;

    protected Handler mHandler;

    protected String mProfile = GeotriggerUtils.TRACKING_PROFILE_OFF;

    protected Class mServiceClass;

    protected Tracker(Context c, Class serviceClass) {
        mContext = c;
        // Bound to the main looper, so every upload tick runs on the main thread whichever thread
        // created the tracker.
        mHandler = new Handler(mContext.getMainLooper());
        mServiceClass = serviceClass;
    }

    public abstract void internalOnDemandRequest();

    public abstract void externalOnDemandRequest();

    public abstract void setAdaptiveInterval(JSONObject data);

    public abstract long getAdaptiveInterval();

    public String getProfile() {
        return mProfile;
    }

    public Context getContext() {
        return mContext;
    }

    public Class getServiceClass() {
        return mServiceClass;
    }

    public void startService(Intent i) {
        if (mContext != null) {
            mContext.startService(i);
        }
    }

    /**
     * Returns true only when the switch was allowed, and mProfile is updated before the timer
     * changes. A profile matching none of the four branches is stored but leaves the timer as it
     * was.
     */
    public boolean configureForProfile(String newTrackingProfile) {
        boolean returnVal = false;
        if (GeotriggerUtils.canSwitchToProfile(newTrackingProfile, mProfile)) {
            GTLog.d(TAG, String.format("Switching tracking profile from '%s' to '%s'.", mProfile, newTrackingProfile));
            mProfile = newTrackingProfile;
            if (newTrackingProfile.equals(GeotriggerUtils.TRACKING_PROFILE_FINE)) {
                setUploadInterval(FINE_PROFILE_UPLOAD_RATE);
            } else if (newTrackingProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE)) {
                cancelUploadInterval();
            } else if (newTrackingProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ROUGH)) {
                cancelUploadInterval();
            } else if (newTrackingProfile.equals(GeotriggerUtils.TRACKING_PROFILE_OFF)) {
                // Fires one last upload callback before halt cancels the timer.
                GeotriggerUtils.uploadIntervalReached(this);
                halt();
            }
            returnVal = true;
        }
        return returnVal;
    }

    public void halt() {
        cancelUploadInterval();
    }

    public void setUploadInterval(long interval) {
        // Cancelling first keeps at most one runnable scheduled; otherwise replacing
        // mUploadIntervalRunnable would orphan a repeating chain that removeCallbacks could no
        // longer reach.
        cancelUploadInterval();
        mUploadIntervalRunnable = new UploadIntervalRunnable(interval);
        mHandler.postDelayed(mUploadIntervalRunnable, interval);
    }

    public void cancelUploadInterval() {
        // Removes only the runnable currently stored, relying on setUploadInterval having
        // cancelled any earlier one.
        mHandler.removeCallbacks(mUploadIntervalRunnable);
    }

    private class UploadIntervalRunnable implements Runnable {

        private long mInterval;

        public UploadIntervalRunnable(long interval) {
            mInterval = interval;
        }

        @Override
        public void run() {
            GeotriggerUtils.uploadIntervalReached(Tracker.this);
            // Reposts with the same delay, 8000 ms for the fine profile, so ticks continue until
            // removed, each measured from the end of the previous tick.
            mHandler.postDelayed(this, mInterval);
        }
    }
}
