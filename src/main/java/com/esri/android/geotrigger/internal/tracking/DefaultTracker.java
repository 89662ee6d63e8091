/*
 * Drives device location tracking through Google Play services for the off, fine, adaptive and
 * rough profiles, handing fixes to GeotriggerUtils. configureForProfile first tears down the work
 * of the profiles being left. It then either registers one shared location request (fine,
 * adaptive) or schedules repeating single fixes on a Handler (rough). In adaptive mode, server
 * responses passed to setAdaptiveInterval become geofences. A fence transition caught by
 * GeofenceReceiver starts a short burst of high-accuracy fixes, after which the tracker drops back
 * to low power and signals an upload. Work that needs a connected GoogleApiClient but arrives
 * while disconnected is parked in flags, a cached response or a timestamp, and onConnected replays
 * it.
 */
package com.esri.android.geotrigger.internal.tracking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses mContext, mProfile, mHandler and getContext from Tracker. Every Play services call goes
 * through the single mGoogleApiClient and is either guarded by isConnected or wrapped in a try.
 */
public final class DefaultTracker extends Tracker {

    /**
     * Single client for both fused location and geofencing calls. It is built once in the
     * constructor and reconnected on suspension; calls made while it is disconnected are deferred
     * through connectIfNeeded.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Edited in place by updateCurrentLocationRequest rather than replaced, so the fine and
     * adaptive profiles share one object that consumeCurrentLocationRequest registers with
     * mLocationListener.
     */
    private LocationRequest mCurrentLocationRequest;

    /**
     * Fixed high-accuracy request with an 8 s interval and a 6 s fastest interval, used only
     * during the high-accuracy burst of the adaptive profile.
     */
    private LocationRequest mHighAccuracyAdaptiveRequest;

    /**
     * Single-fix request with no interval set; the one-shot listeners end it by removing
     * themselves after their first fix.
     */
    private LocationRequest mOnDemandLocationRequest;

    /**
     * Client-app and SDK on-demand requests use separate listener objects, so each can be removed
     * on its own and report through its own GeotriggerUtils method.
     */
    private LocationListener mExternalOnDemandLocationListener;

    private LocationListener mInternalOnDemandLocationListener;

    /**
     * Counts its fixes and removes itself after MAX_ADAPTIVE_HIGH_ACCURACY_LOCATIONS, which ends
     * the burst.
     */
    private LocationListener mHighAccuracyAdaptiveListener;

    /**
     * Long-running listener registered with mCurrentLocationRequest for the fine and adaptive
     * profiles.
     */
    private LocationListener mLocationListener;

    /**
     * Both callbacks only log the asynchronous result and hold no state, so one instance serves
     * every add or remove call.
     */
    private ResultCallback<Status> mRemoveGeofencesCallback;

    private ResultCallback<Status> mAddGeofencesCallback;

    /**
     * Set when an on-demand request is made and cleared only after the request is issued while
     * connected. A request made during a disconnect, or one that threw, therefore stays flagged
     * for onConnected to replay.
     */
    private boolean mNeedExternalOnDemandUpdate;

    private boolean mNeedInternalOnDemandUpdate;

    /**
     * True during the adaptive high-accuracy burst. It is set on entering adaptive and on each
     * fence transition, and cleared after the burst's last fix. It picks the value of
     * getAdaptiveInterval and decides whether mLocationListener signals uploads.
     */
    private boolean mHighAccuracyAdaptiveMode;

    /**
     * Ids of the nearby-region fences registered with mNearbyRegionIntent. setAdaptiveInterval
     * uses them to skip re-adding fences and to find stale ones; haltAdaptiveMode clears them.
     */
    private HashSet<String> mKnownFences;

    /**
     * Created lazily and reused, so removeCallbacks in haltRoughMode cancels the same instance
     * that was posted.
     */
    private RoughModeRunnable mRoughRunnable;

    /**
     * Created lazily and reused, so haltAdaptiveMode can cancel the posted instance with
     * removeCallbacks.
     */
    private AdaptiveLastChanceRunnable mLastChance;

    /**
     * Non-null only while registered for the two fence actions. haltAdaptiveMode unregisters and
     * nulls it, so the next adaptive configuration registers a fresh receiver.
     */
    private GeofenceReceiver mGeofenceReceiver;

    /**
     * The most recent response received from Geotrigger API's server.
     */
    private JSONObject mLastResponse;

    /**
     * Carries both the hop fence and the fallback fence, so removing geofences by this intent
     * clears both at once.
     */
    private PendingIntent mHopIntent;

    /**
     * Carries every nearby-region fence. Individual fences are removed by id, tracked through
     * mKnownFences.
     */
    private PendingIntent mNearbyRegionIntent;

    /**
     * Record of when the current location request was last updated. A positive value means the
     * request is waiting to be consumed (i.e. while the tracker is not in a connected state);
     * -1 means it has been consumed.
     */
    private long mLastLocationRequestUpdateMillis = -1;

    public DefaultTracker(Context context, Class trackerService) {
        super(context, trackerService);
        GTLog.v(TAG, "Creating DefaultTracker.");

        mHighAccuracyAdaptiveMode = false;
        mNeedExternalOnDemandUpdate = false;
        mNeedInternalOnDemandUpdate = false;
        mKnownFences = new HashSet<String>();

        // The client must exist before connectIfNeeded runs and before any listener is registered
        // with it.
        createLocationClient();
        mOnDemandLocationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mHighAccuracyAdaptiveRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(ADAPTIVE_PROFILE_HIGH_ACCURACY_LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(ADAPTIVE_PROFILE_HIGH_ACCURACY_LOCATION_UPDATE_FASTEST_INTERVAL);

        // The listeners must exist before the connection completes, because onConnected may
        // register them.
        prepareReusableListeners();

        // Starts connecting at once; onConnected replays anything requested before the connection
        // was up.
        connectIfNeeded();
    }

    @Override
    public boolean configureForProfile(String profile) {
        // Returns false when the base class rejects the profile or any step throws. For the off
        // profile it returns true right after the base call, without halting adaptive or rough
        // work here.
        boolean returnVal = true;
        if (super.configureForProfile(profile)) {
            if (GeotriggerUtils.TRACKING_PROFILE_OFF.equals(mProfile)) {
                return true;
            }

            // cleanup tasks from previous profiles.
            if (!GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE.equals(mProfile)) {
                haltAdaptiveMode();
            }
            if (!GeotriggerUtils.TRACKING_PROFILE_ROUGH.equals(mProfile)) {
                haltRoughMode();
            }

            try {
                if (GeotriggerUtils.TRACKING_PROFILE_FINE.equals(mProfile)) {
                    // The request is stamped and then consumed. If the client is not connected,
                    // the positive stamp lets onConnected register the request later.
                    updateCurrentLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY,
                                                 FINE_PROFILE_LOCATION_UPDATE_INTERVAL,
                                                 MIN_LOCATION_UPDATE_INTERVAL);
                    consumeCurrentLocationRequest();

                } else if (GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE.equals(mProfile)) {
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    if (mLastChance == null) {
                        mLastChance = new AdaptiveLastChanceRunnable();
                    }

                    // The last-chance runnable first fires after ADAPTIVE_LAST_CHANCE_TIMER. It
                    // keeps reposting at that period while the profile stays adaptive, forcing an
                    // internal fix even when no fence fires.
                    mHandler.postDelayed(mLastChance, ADAPTIVE_LAST_CHANCE_TIMER);

                    // Adaptive starts inside its high-accuracy burst.
                    // consumeCurrentLocationRequest below therefore registers both the no-power
                    // request (90 s interval, 30 s fastest) and the high-accuracy request.
                    mHighAccuracyAdaptiveMode = true;
                    updateCurrentLocationRequest(LocationRequest.PRIORITY_NO_POWER,
                                                 ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT,
                                                 ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL);


                    // Registered once per adaptive session; the receiver turns hop and
                    // nearby-region fence transitions into a new high-accuracy burst.
                    if (mGeofenceReceiver == null) {
                        mGeofenceReceiver = new GeofenceReceiver();
                        IntentFilter intentFilter = new IntentFilter(ACTION_NEARBY_REGION_FENCE);
                        intentFilter.addAction(ACTION_HOP_FENCE);
                        mContext.registerReceiver(mGeofenceReceiver, intentFilter);
                    }
                    consumeCurrentLocationRequest();

                } else if (GeotriggerUtils.TRACKING_PROFILE_ROUGH.equals(mProfile)) {
                    try {
                        // Rough mode relies only on single fixes, so the continuous listener left
                        // by fine or adaptive is removed first.
                        removeLocationUpdates(mLocationListener);
                    } catch (Exception ignored) { }  // probably wasn't registered.
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    if (mRoughRunnable == null) {
                        mRoughRunnable = new RoughModeRunnable();
                    }
                    // One fix now; after that the runnable takes over on its own schedule.
                    internalOnDemandRequest();
                    // Every 15 minutes; RoughModeRunnable keeps reposting at the same period.
                    mHandler.postDelayed(mRoughRunnable, ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL);
                }
            } catch (Exception ex) {
                GTLog.e(TAG, "Error while configuring current tracking profile:", ex);
                returnVal = false;
            }

        } else {
            returnVal = false;
        }

        return returnVal;
    }

    @Override
    public void externalOnDemandRequest() {
        getSingleLocation(true);
    }

    @Override
    public void internalOnDemandRequest() {
        getSingleLocation(false);
    }

    /**
     * Request a single update for the device's current location.
     * @param external <code>true</code> to indicate a request was made by the client app, false if
     *                 by the SDK internals.
     */
    private void getSingleLocation(boolean external) {
        if (external) {
            mNeedExternalOnDemandUpdate = true;
        } else {
            mNeedInternalOnDemandUpdate = true;
        }

        try {
            // A last known location that oldLocationIsAcceptable accepts is delivered at once.
            // Otherwise a single fresh fix is requested, and the matching one-shot listener
            // delivers it later.
            if (mGoogleApiClient.isConnected()) {
                Location oldLocation = LocationServices.FusedLocationApi.getLastLocation
                        (mGoogleApiClient);
                if (GeotriggerUtils.oldLocationIsAcceptable(oldLocation)) {
                    if (external) {
                        // A reused last location goes through the possible-duplicate path. A fresh
                        // fix from mExternalOnDemandLocationListener goes through
                        // externalOnDemandLocationUpdate instead.
                        GeotriggerUtils.possibleDuplicateExternalOnDemandLocationUpdate(this, oldLocation);
                    } else {
                        GeotriggerUtils.internalOnDemandLocationUpdate(this, oldLocation);
                    }
                } else {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                                                                             mOnDemandLocationRequest,
                                                                             external
                                                                             ? mExternalOnDemandLocationListener
                                                                             : mInternalOnDemandLocationListener);
                }

                // Cleared only once the request has been issued. If anything above throws, the
                // flag stays set and onConnected retries on the next connection.
                if (external) {
                    mNeedExternalOnDemandUpdate = false;
                } else {
                    mNeedInternalOnDemandUpdate = false;
                }
            } else {
                // The flag stays set, so onConnected calls this method again once the client is
                // connected.
                connectIfNeeded();
            }
        } catch (Exception ex) {
            GTLog.e(TAG, "Error while requesting a single location update:", ex);
        }
    }

    @Override
    public long getAdaptiveInterval() {
        // Reports the fastest interval of the active adaptive phase: 6000 ms during the
        // high-accuracy burst, 30000 ms otherwise. The current profile is not checked.
        return mHighAccuracyAdaptiveMode
               ? ADAPTIVE_PROFILE_HIGH_ACCURACY_LOCATION_UPDATE_FASTEST_INTERVAL
               : ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL;
    }

    @Override
    public void setAdaptiveInterval(JSONObject response) {
        // Builds an exit-only hop fence around the device, enter/exit fences for nearby regions,
        // and an exit-only fallback fence around the hop center. A null response is ignored. While
        // disconnected, the cached response is replayed by onConnected.
        if (response != null) {
            // cache response as member so it can be used again when signaled by a connected state.
            mLastResponse = response;

            JSONObject hop = mLastResponse.optJSONObject(RESPONSE_FIELD_HOP);
            JSONArray nearbyRegions = mLastResponse.optJSONArray(RESPONSE_FIELD_NEARBY_REGIONS);

            try {
                if (mGoogleApiClient.isConnected()) {
                    // Cleared before processing, so onConnected never replays a response that has
                    // already been acted on.
                    mLastResponse = null;

                    PointAndRadius hopPointAndRadius = null;
                    float furthestFenceDistance = -1;
                    PointAndRadius furthestFence = null;


                    // we have some changes, clean up existing intent.
                    if (hop != null || nearbyRegions != null) {
                        // When a hop or nearbyRegions is present. The first call creates the hop
                        // intent; later calls remove every fence registered with it, which means
                        // the hop and fallback fences, before new ones are added.
                        prepareHopIntent();
                    }

                    if (hop != null) {
                        JSONObject hopRegion = hop.optJSONObject(RESPONSE_FIELD_REGION);
                        // getPointAndRadius raises a server hop radius to at least MIN_HOP_RADIUS,
                        // or uses DEFAULT_HOP_RADIUS when the distance is absent.
                        hopPointAndRadius = getPointAndRadius(hopRegion, true);
                        addGeofence(hopPointAndRadius, mHopIntent, HOP_FENCE_ID,
                            Geofence.GEOFENCE_TRANSITION_EXIT, true);
                    } else {
                        // Without a server hop, the last acceptable location becomes the center of
                        // a 1500 m hop fence. If no location is acceptable, there is no hop, and
                        // so no fallback fence either.
                        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation
                            (mGoogleApiClient);
                        if (GeotriggerUtils.oldLocationIsAcceptable(lastLocation)) {
                            GTLog.v(TAG, "No hop specified by server. Defaulting to last location" +
                                         " with radius: " + DEFAULT_HOP_RADIUS);
                            hopPointAndRadius = new PointAndRadius(lastLocation.getLatitude(),
                                lastLocation.getLongitude(), DEFAULT_HOP_RADIUS);

                            addGeofence(hopPointAndRadius, mHopIntent, HOP_FENCE_ID,
                                Geofence.GEOFENCE_TRANSITION_EXIT, true);

                        } else {
                            GTLog.v(TAG, "No hop specified by server.");
                        }
                    }

                    if (nearbyRegions != null) {
                        prepareNearbyRegionIntent();

                        // Holds every id in this response, including ones already known, so the
                        // known set can be rebuilt afterwards.
                        ArrayList<String> regionIds = new ArrayList<String>();

                        for (int i = 0; i < nearbyRegions.length(); i++) {
                            JSONObject regionObject = nearbyRegions.optJSONObject(i);
                            if (regionObject != null) {
                                PointAndRadius currentPoint = getPointAndRadius(regionObject, false);
                                // Regions missing a latitude, a longitude or a positive distance
                                // are skipped entirely.
                                if (currentPoint != null) {
                                    // we need geofence id
                                    String id = regionObject.optString(RESPONSE_FIELD_ID);
                                    // A region with no id gets no fence, but it still counts when
                                    // the furthest fence is chosen below.
                                    if (!TextUtils.isEmpty(id)) {
                                        regionIds.add(id);
                                        // skip add for fences that are already being monitored.
                                        if (!mKnownFences.contains(id)) {
                                            addGeofence(currentPoint, mNearbyRegionIntent,
                                                id,
                                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                                                false);
                                        }
                                    }

                                    if (hopPointAndRadius != null) {
                                        // determine which fence is the farthest away
                                        float dist[] = new float[1];
                                        // distanceBetween writes the distance in meters into
                                        // dist[0]. Only a strictly larger distance replaces the
                                        // current furthest, so on a tie the earlier region is
                                        // kept.
                                        Location.distanceBetween(hopPointAndRadius.latitude,
                                                                 hopPointAndRadius.longitude,
                                                                 currentPoint.latitude,
                                                                 currentPoint.longitude,
                                                                 dist);
                                        if (dist[0] > furthestFenceDistance) {
                                            furthestFenceDistance = dist[0];
                                            furthestFence = currentPoint;
                                        }
                                    }
                                }
                            }
                        }

                        // clean up older nearby region fences if this new set of nearby regions
                        // doesn't contain their ids.
                        mKnownFences.removeAll(regionIds);
                        // After removeAll, the set holds only ids missing from this response.
                        // Known {a, b} with new ids {b, c} leaves {a}; a is removed, the set is
                        // cleared, and it then becomes {b, c}.
                        if (!mKnownFences.isEmpty()) {
                            List<String> fencesToRemove = new ArrayList<String>(mKnownFences);
                            // Removing by id also broadcasts ACTION_GEOFENCE_REMOVED for each id.
                            removeGeofences(fencesToRemove);
                            // clear the set so we can insert the new set of ids.
                            mKnownFences.clear();
                        }
                        // Ids are recorded whether or not addGeofence succeeded, since the add
                        // result arrives asynchronously.
                        mKnownFences.addAll(regionIds);

                        // Only set when a hop exists and at least one valid region was measured
                        // from it, so hopPointAndRadius is non-null here.
                        if (furthestFence != null) {
                            // to cover potential gaps in coverage create a fallback geofence that
                            // will catch subsequent exit when no nearby fences are hit.
                            float fallbackRadius = furthestFenceDistance + furthestFence.radius;
                            // The fallback reaches the far edge of the furthest region. A region
                            // centered 2000 m from the hop center with a 300 m radius gives a 2300
                            // m exit fence, so leaving the whole area is caught even if no nearby
                            // fence fires.
                            addGeofence(new PointAndRadius(hopPointAndRadius.latitude,
                                                           hopPointAndRadius.longitude,
                                                           fallbackRadius),
                                        mHopIntent,
                                        FALLBACK_FENCE_ID,
                                        Geofence.GEOFENCE_TRANSITION_EXIT,
                                        true);
                        }
                    }

                    // if we don't have any fences to register as fall backs, add a default fence
                    // matching the defaults when no hop info from server.
                    if (furthestFence == null
                        && hopPointAndRadius != null
                        && hopPointAndRadius.radius < DEFAULT_HOP_RADIUS) {
                        // Applies only when no fallback came from nearby regions and the hop is
                        // under 1500 m. A 200 m server hop with no regions also gets a 1500 m
                        // fallback; a hop built from the last location is already 1500 m and gets
                        // none.
                        addGeofence(new PointAndRadius(hopPointAndRadius.latitude,
                                                       hopPointAndRadius.longitude,
                                                       DEFAULT_HOP_RADIUS),
                                    mHopIntent,
                                    FALLBACK_FENCE_ID,
                                    Geofence.GEOFENCE_TRANSITION_EXIT,
                                    true);
                    }
                } else {
                    // The response stays cached in mLastResponse, so onConnected processes it once
                    // connected.
                    connectIfNeeded();
                }

            } catch (Exception ex) {
                GTLog.v(TAG, "Error while setting adaptive mode interval:", ex);
            }
        }
    }

    @Override
    public void halt() {
        // Stops adaptive and rough work, then removes the internal on-demand and continuous
        // listeners. Each removal has its own try, so one failure does not skip the rest.
        super.halt();

        haltAdaptiveMode();

        haltRoughMode();

        try {
            removeLocationUpdates(mInternalOnDemandLocationListener);
        } catch (Exception ignored) { }  // probably wasn't added
        try {
            removeLocationUpdates(mLocationListener);
        } catch (Exception ignored) { }
    }

    /**
     * Undoes the adaptive setup: fences, the last-chance timer, the fence receiver and the
     * high-accuracy listener. Each step has its own try, so a step that was never set up can fail
     * without skipping later ones.
     */
    private void haltAdaptiveMode() {
        // With the known ids cleared, the next adaptive response re-adds every nearby-region
        // fence.
        mKnownFences.clear();
        if (mHandler != null && mLastChance != null) {
            mHandler.removeCallbacks(mLastChance);
        }

        try {
            mContext.unregisterReceiver(mGeofenceReceiver);
        } catch (Exception ignored) { } //probably wasn't registered
        // Nulling the field makes configureForProfile register a new receiver the next time
        // adaptive is chosen.
        mGeofenceReceiver = null;

        try {
            removeLocationUpdates(mHighAccuracyAdaptiveListener);
        } catch (Exception ignored) { } //probably wasn't added

        try {
            removeGeofences(mHopIntent);
        } catch (Exception ignored) { } //probably wasn't added

        try {
            removeGeofences(mNearbyRegionIntent);
        } catch (Exception ignored) { } //probably wasn't added
    }

    private void haltRoughMode() {
        // Only cancels the pending runnable; a single fix already requested still finishes through
        // its one-shot listener.
        if (mHandler != null && mRoughRunnable != null) {
            mHandler.removeCallbacks(mRoughRunnable);
        }
    }

    private void prepareHopIntent() {
        // The first call creates the broadcast PendingIntent. Later calls instead remove every
        // fence registered with it and keep the same intent for the new fences.
        if (mHopIntent != null) {
            try {
                removeGeofences(mHopIntent);
            } catch (Exception ex) {
                GTLog.e(TAG, "Error while preparing hop intent:", ex);
            }
        } else {
            Intent hopIntent = new Intent(ACTION_HOP_FENCE);
            hopIntent.setPackage(mContext.getPackageName()); // required for send/receive
            // The two fence intents differ by action and by request code, and both are limited to
            // this package.
            mHopIntent = PendingIntent.getBroadcast(mContext, 111111, hopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); // keep any existing intent, replacing its extras
        }
    }

    private void prepareNearbyRegionIntent() {
        // Created once and never removed here, so nearby-region fences stay registered across
        // responses and are pruned by id.
        if (mNearbyRegionIntent == null) {
            Intent nearbyIntent = new Intent(ACTION_NEARBY_REGION_FENCE);
            nearbyIntent.setPackage(mContext.getPackageName()); // required for send/receive
            mNearbyRegionIntent = PendingIntent.getBroadcast(mContext, 222222, nearbyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT); // keep any existing intent, replacing its extras
        }
    }

    private PointAndRadius getPointAndRadius(JSONObject regionObject, boolean hop) {
        // Returns null for a null object, a missing latitude or longitude, or a radius that is not
        // positive. -9999 marks a missing field.
        PointAndRadius returnVal = null;

        if (regionObject != null) {
            double regionLat = regionObject.optDouble(RESPONSE_FIELD_LAT, -9999);
            double regionLong = regionObject.optDouble(RESPONSE_FIELD_LONG, -9999);
            double regionDist = regionObject.optDouble(RESPONSE_FIELD_DIST, -9999);
            // A hop distance of 40 becomes 100, and a missing one becomes 1500. A nearby region
            // with a missing distance keeps -9999 and is rejected below.
            if (hop) {
                // for a hop, use the default radius when none is given and enforce a minimum.
                if (regionDist == -9999) {
                    regionDist = DEFAULT_HOP_RADIUS;
                } else if (regionDist < MIN_HOP_RADIUS) {
                    regionDist = MIN_HOP_RADIUS;
                }
            }
            if (regionLat != -9999 && regionLong != -9999 && regionDist > 0) {
                returnVal = new PointAndRadius(regionLat, regionLong, (float) regionDist);
            }
        }

        return returnVal;
    }

    /**
     * Create a geofence at the given location of the given radius and transition type.
     *
     * @param transTypes  Bitwise logic of {@link Geofence#GEOFENCE_TRANSITION_ENTER}, {@link
     *                    Geofence#GEOFENCE_TRANSITION_EXIT}
     */
    private void addGeofence(PointAndRadius pointAndRadius,
                             PendingIntent intent,
                             String id,
                             int transTypes,
                             boolean hopRegion) {
        // Registers one geofence that never expires and reports the attempt to the app. Any
        // exception, including one raised while building the fence, is logged and the method
        // returns without broadcasting.
        try {

            Geofence.Builder builder = new Geofence.Builder();
                // Removal by id matches this request id, which is why nearby-region fences use the
                // server region id.
                builder.setRequestId(id)
                       .setTransitionTypes(transTypes)
                       .setCircularRegion(pointAndRadius.latitude,
                                          pointAndRadius.longitude,
                                          pointAndRadius.radius)
                       .setExpirationDuration(GEOFENCE_EXPIRATION);

            Geofence geofence = builder.build();

            ArrayList<Geofence> geofences = new ArrayList<Geofence>();
            geofences.add(geofence);

            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,
                                                        geofences,
                                                        intent)
                                          .setResultCallback(mAddGeofencesCallback);

            GTLog.v(TAG, String.format("Adding geofence, '%s', with radius: %f",
                id, pointAndRadius.radius));

            // Broadcast a local CREATING_GEOFENCE intent
            Bundle intentExtras = new Bundle();
            intentExtras.putString(EXTRA_GEOFENCE_ID, id);
            intentExtras.putFloat(EXTRA_GEOFENCE_RADIUS, pointAndRadius.radius);
            intentExtras.putDouble(EXTRA_GEOFENCE_LATITUDE, pointAndRadius.latitude);
            intentExtras.putDouble(EXTRA_GEOFENCE_LONGITUDE, pointAndRadius.longitude);
            intentExtras.putBoolean(EXTRA_GEOFENCE_IS_HOP, hopRegion);

            // Sent as soon as the request is issued, before mAddGeofencesCallback reports the
            // outcome, so receivers see attempts rather than confirmed fences.
            GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_CREATING_GEOFENCE, intentExtras);
        } catch (Exception ex) {
            GTLog.v(TAG, "Error while adding geofence:", ex);
        }
    }

    private void removeGeofences(List<String> idsToRemove) {
        // Removes by request id and broadcasts ACTION_GEOFENCE_REMOVED for each id right away,
        // without waiting for the result. Exceptions propagate to the caller.
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, idsToRemove)
                                      .setResultCallback(mRemoveGeofencesCallback);

        GTLog.v(TAG, String.format("Removing %d geofences.", idsToRemove.size()));
        for (String geofenceId : idsToRemove) {
            Bundle intentExtras = new Bundle();
            intentExtras.putString(EXTRA_GEOFENCE_ID, geofenceId);
            GeotriggerUtils.sendScopedBroadcast(mContext, ACTION_GEOFENCE_REMOVED, intentExtras);
        }
    }

    private void removeGeofences(PendingIntent intent) {
        // Removes every fence registered with the given PendingIntent and, unlike the id-based
        // overload, sends no removal broadcasts.
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, intent)
                                      .setResultCallback(mRemoveGeofencesCallback);
    }

    private void removeLocationUpdates(LocationListener listener) {
        // Exceptions propagate, so callers that may run before a listener was registered wrap this
        // in try blocks.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listener);
    }

    /**
     * If we aren't connected and not currently trying to connect, then connect.
     */
    private void connectIfNeeded() {
        if (!mGoogleApiClient.isConnected()
             && !mGoogleApiClient.isConnecting()) {
            // Connecting is asynchronous; the outcome arrives in the callbacks built by
            // createLocationClient.
            mGoogleApiClient.connect();
        }
    }

    private void updateCurrentLocationRequest(int priority, long millis, long fastestMillis)
        throws IllegalAccessException,
               InstantiationException,
               InvocationTargetException,
               NoSuchMethodException,
               NoSuchFieldException,
               ClassNotFoundException {
        // Only edits the shared request and stamps it with elapsedRealtime, which ignores
        // wall-clock changes. Nothing reaches Play services until consumeCurrentLocationRequest
        // runs; onConnected uses the stamp to judge whether the request is still fresh.
        if (mCurrentLocationRequest == null) {
            mCurrentLocationRequest = new LocationRequest();
        }
        mCurrentLocationRequest.setPriority(priority);
        mCurrentLocationRequest.setInterval(millis);
        mCurrentLocationRequest.setFastestInterval(fastestMillis);
        mLastLocationRequestUpdateMillis = SystemClock.elapsedRealtime();
    }

    private void consumeCurrentLocationRequest()
        throws InvocationTargetException,
               IllegalAccessException,
               ClassNotFoundException {
        // When connected, registers the request and marks it consumed. When disconnected, it
        // leaves the stamp positive and starts connecting, so onConnected can pick the request up.
        if (mGoogleApiClient.isConnected()) {
            // For the off profile nothing is registered, but the request is still marked consumed
            // below.
            if (!mProfile.equals(GeotriggerUtils.TRACKING_PROFILE_OFF)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mCurrentLocationRequest, mLocationListener);

                // if we are in the high accuracy portion of adaptive profile, register for high
                // GPS updates immediately.
                if (GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE.equals(mProfile) && mHighAccuracyAdaptiveMode) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mHighAccuracyAdaptiveRequest,
                        mHighAccuracyAdaptiveListener);
                }
            }
            // mark request has been used so that if consumed again when not connected it will be rebuilt.
            mLastLocationRequestUpdateMillis = -1;
        } else {
            connectIfNeeded();
        }
    }

    private void createLocationClient() {
        // Builds the client without connecting it; connecting happens in connectIfNeeded and after
        // a suspension.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        // Replays deferred work in a fixed order: pending on-demand requests
                        // first, then either a cached server response or a waiting location
                        // request, never both in one callback.
                        if (mNeedExternalOnDemandUpdate) {
                            try {
                                externalOnDemandRequest();
                            } catch (Exception ex) {
                                GTLog.e(TAG, "Error while requesting on-demand location update:", ex);
                            }
                        }

                        if (mNeedInternalOnDemandUpdate) {
                            try {
                                internalOnDemandRequest();
                            } catch (Exception ex) {
                                GTLog.e(TAG, "Error while requesting on-demand location update:", ex);
                            }
                        }

                        // if we have a response to consume.
                        if (mLastResponse != null) {
                            setAdaptiveInterval(mLastResponse);
                        }
                        // if a location request is waiting to be used, check if it's not been
                        // too long and consume it if not.
                        else if (mLastLocationRequestUpdateMillis > 0) {
                            // A request stamped 30 s before connecting is consumed as is. One
                            // stamped 60 s before is past the 45 s limit and is rebuilt through
                            // configureForProfile.
                            if (SystemClock.elapsedRealtime() - mLastLocationRequestUpdateMillis
                                < LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL) {
                                try {
                                    GTLog.v(TAG, "LocationClient connected, location request was waiting... consuming now.");
                                    consumeCurrentLocationRequest();
                                    // Skips the rebuild below, which runs only when the request is
                                    // stale or consuming it threw.
                                    return;
                                } catch (Exception ex) {
                                    GTLog.e(TAG, "Error while trying to update location request after connecting to LocationClient:", ex);
                                }
                            }
                            // if awaiting consumption for too long, or consuming failed, rebuild request.
                            configureForProfile(mProfile);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        GTLog.d(TAG, "Google Play Services connection suspended");
                        // Reconnects at once; pending work is then replayed by onConnected.
                        mGoogleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // errors returned can be handled here, i.e if google play services is
                        // not installed.
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }

    private void prepareReusableListeners() {
        // Each listener is built once so the object passed to requestLocationUpdates is the same
        // one later passed to removeLocationUpdates.
        mRemoveGeofencesCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    GTLog.v(TAG, "Geofences successfully removed.");
                } else {
                    GTLog.e(TAG, "Error removing geofences: " + status.getStatusMessage());
                }
            }
        };

        mAddGeofencesCallback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    GTLog.v(TAG, "Successfully added a geofence.");
                } else {
                    GTLog.e(TAG, "Geofence could not be created: " + status.getStatusMessage());
                }
            }
        };

        mExternalOnDemandLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    GTLog.v(TAG, String.format(
                            "On demand location fix received from %s provider with accuracy: %s!",
                            location.getProvider(),
                            location.getAccuracy()));
                    try {
                        // Removing itself first makes the request one-shot; the fix is still
                        // delivered even if the removal throws.
                        removeLocationUpdates(this);
                    } catch (Exception ex) {
                        GTLog.e(TAG, "Error while trying to remove on demand location update listener:", ex);
                    }
                    GeotriggerUtils.externalOnDemandLocationUpdate(DefaultTracker.this, location);
                }
            }
        };

        mInternalOnDemandLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    GTLog.v(TAG, String.format(
                            "Internal on demand location fix received from %s provider with accuracy: %s!",
                            location.getProvider(),
                            location.getAccuracy()));
                    try {
                        // Same one-shot pattern as the external listener, reporting through the
                        // internal update path instead.
                        removeLocationUpdates(this);
                    } catch (Exception ex) {
                        GTLog.e(TAG, "Error while trying to remove on demand location update listener:", ex);
                    }
                    GeotriggerUtils.internalOnDemandLocationUpdate(DefaultTracker.this, location);
                }
            }
        };

        mHighAccuracyAdaptiveListener = new LocationListener() {
            // The count lives on this reused listener, so it carries over between bursts and is
            // reset only on reaching the maximum.
            private int count = 0;
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    GTLog.v(TAG, String.format(
                        "Adaptive mode High Accuracy location fix received from %s provider with accuracy: %s!",
                        location.getProvider(),
                        location.getAccuracy()));

                    GeotriggerUtils.normalLocationUpdate(DefaultTracker.this, location);
                    ++count;
                    // With a maximum of 3, fixes one and two are only forwarded. The third leaves
                    // high-accuracy mode, removes this listener and signals an upload.
                    if(count >= MAX_ADAPTIVE_HIGH_ACCURACY_LOCATIONS) {
                        mHighAccuracyAdaptiveMode = false;
                        count = 0;

                        try {
                            removeLocationUpdates(this);
                        } catch (Exception ex) {
                            GTLog.e(TAG, "Error while trying to remove on demand location update listener:", ex);
                        }
                        GeotriggerUtils.uploadIntervalReached(DefaultTracker.this);
                    }
                }
            }
        };

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    GTLog.v(TAG, String.format("Location fix received from %s provider with accuracy %s!",
                                                   location.getProvider(),
                                                   location.getAccuracy()));

                    GeotriggerUtils.normalLocationUpdate(DefaultTracker.this, location);

                    // During the burst, mHighAccuracyAdaptiveListener signals uploads instead.
                    // Here only low-power adaptive fixes signal one, and fine-profile fixes never
                    // do.
                    if (GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE.equals(mProfile)
                        && !mHighAccuracyAdaptiveMode) {
                        GeotriggerUtils.uploadIntervalReached(DefaultTracker.this);
                    }
                }
            }
        };
    }

    /**
     * Latitude and longitude are in degrees and the radius in meters, as passed to
     * setCircularRegion and distanceBetween.
     */
    private class PointAndRadius {
        public double latitude;
        public double longitude;
        public float radius;

        private PointAndRadius(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }


    private class AdaptiveLastChanceRunnable implements Runnable {

        @Override
        public void run() {
            // If the profile has changed by the time this runs, it neither fetches nor reposts,
            // which ends the hourly cycle.
            if (!TextUtils.isEmpty(mProfile) && mProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE)) {
                internalOnDemandRequest();

                // A handler is created when missing, so the repost below has one to use.
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                mHandler.postDelayed(this, ADAPTIVE_LAST_CHANCE_TIMER);

            }
        }
    }

    private class RoughModeRunnable implements Runnable {

        @Override
        public void run() {
            // Same self-reposting pattern as the adaptive runnable, at
            // ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL. It stops once the profile is no longer rough
            // or haltRoughMode removes it.
            if (!TextUtils.isEmpty(mProfile) && mProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ROUGH)) {
                internalOnDemandRequest();

                if (mHandler == null) {
                    mHandler = new Handler();
                }

                mHandler.postDelayed(this, ROUGH_PROFILE_LOCATION_UPDATE_INTERVAL);
            }
        }
    }

    private class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // The fallback fence shares the hop intent and so its action; a hop, fallback or
                // nearby-region transition all start a burst.
                if (!TextUtils.isEmpty(action)
                    && (ACTION_HOP_FENCE.equals(action)
                        || ACTION_NEARBY_REGION_FENCE.equals(action))) {
                    GTLog.v(TAG, "Geofence intent received!");
                    // enable high accuracy location retrieval
                    try {
                        // Set before the connection is checked. If disconnected, a later
                        // consumeCurrentLocationRequest in the adaptive profile still registers
                        // the high-accuracy listener.
                        mHighAccuracyAdaptiveMode = true;
                        if (mGoogleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient,
                                mHighAccuracyAdaptiveRequest,
                                mHighAccuracyAdaptiveListener);
                        } else {
                            connectIfNeeded();
                        }
                    } catch (Exception ex) {
                        GTLog.v(TAG, "Error handling geofence intent: ", ex);
                    }
                }
            }
        }
    }

    /**
     * Public action and extra names for the local broadcasts sent by addGeofence and the id-based
     * removeGeofences.
     */
    public static final String ACTION_CREATING_GEOFENCE = "com.esri.android.geotrigger.action.CREATING_GEOFENCE";
    public static final String ACTION_GEOFENCE_REMOVED = "com.esri.android.geotrigger.action.GEOFENCE_REMOVED";
    public static final String EXTRA_GEOFENCE_ID = "com.esri.android.geotrigger.extra.GEOFENCE_ID";
    public static final String EXTRA_GEOFENCE_IS_HOP = "com.esri.android.geotrigger.extra.GEOFENCE_IS_HOP";
    public static final String EXTRA_GEOFENCE_LATITUDE = "com.esri.android.geotrigger.extra.GEOFENCE_LATITUDE";
    public static final String EXTRA_GEOFENCE_LONGITUDE = "com.esri.android.geotrigger.extra.GEOFENCE_LONGITUDE";
    public static final String EXTRA_GEOFENCE_RADIUS = "com.esri.android.geotrigger.extra.GEOFENCE_RADIUS";

    // how long a waiting location request may stay unconsumed before it is rebuilt.
    private static final long LOCATION_REQUEST_UPDATE_STALENESS_INTERVAL = 45000L;

    /**
     * Interval of the adaptive low-power request, paired with the fastest interval below.
     */
    private static final long ADAPTIVE_LOCATION_UPDATE_INTERVAL_DEFAULT = 90000L; // 1.5 minutes
    /**
     * PRIORITY_NO_POWER, pretty much any update can satisfy.
     */
    private static final long ADAPTIVE_PROFILE_LOCATION_UPDATE_FASTEST_INTERVAL = 30000L; // 30 seconds
    /**
     * Used with PRIORITY_HIGH_ACCURACY.
     */
    private static final long ADAPTIVE_PROFILE_HIGH_ACCURACY_LOCATION_UPDATE_INTERVAL = 8000L;
    /**
     * Also the value getAdaptiveInterval returns during the high-accuracy burst.
     */
    private static final long ADAPTIVE_PROFILE_HIGH_ACCURACY_LOCATION_UPDATE_FASTEST_INTERVAL = 6000L;

    private static final long ADAPTIVE_LAST_CHANCE_TIMER = 3_600_000L; // 1 hour
    /**
     * Number of high-accuracy fixes in each burst before the tracker drops back to low power.
     */
    private static final int MAX_ADAPTIVE_HIGH_ACCURACY_LOCATIONS = 3;

    private final static long GEOFENCE_EXPIRATION = -1L; // -1 for no expiry.

    /**
     * In meters: the default hop and fallback radius, and the floor applied to server hops.
     */
    private static final float DEFAULT_HOP_RADIUS = 1500;
    private static final float MIN_HOP_RADIUS = 100;

    /**
     * Fixed request ids for the two fences registered with mHopIntent.
     */
    private static final String FALLBACK_FENCE_ID = "fallback_fence";
    private static final String HOP_FENCE_ID = "hop_fence";
    /**
     * Actions of the two fence PendingIntents; GeofenceReceiver filters on both.
     */
    private final static String ACTION_HOP_FENCE = "com.esri.android.geotrigger.hop_fence";
    private final static String ACTION_NEARBY_REGION_FENCE = "com.esri.android.geotrigger.nearby_region_fence";

    private static final String TAG = "DefaultTracker";


    /**
     * Keys read from the server response in setAdaptiveInterval and getPointAndRadius.
     */
    private static final String RESPONSE_FIELD_REGION = "region";
    private static final String RESPONSE_FIELD_ID = "id";
    private static final String RESPONSE_FIELD_NEARBY_REGIONS = "nearbyRegions";
    private static final String RESPONSE_FIELD_LAT = "latitude";
    private static final String RESPONSE_FIELD_LONG = "longitude";
    private static final String RESPONSE_FIELD_DIST = "distance";
}
