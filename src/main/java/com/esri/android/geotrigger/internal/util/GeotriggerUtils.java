/*
 * Turns platform locations into queued fixes in a local "fixes" table, batches them into JSON
 * upload payloads, checks for Google Play Services and validates tracking profile names. Each
 * update path builds a LocationFix and saves it on THREAD_EXECUTOR. It broadcasts the fix only
 * within this app's package, and some paths also start the tracker's service with the upload
 * action. Uploading takes two steps: nextUpload gives a listener a payload and its row ids, then
 * removeLocationFixesFromQueue deletes those ids but keeps the newest one, marked sent, as the
 * next payload's "previous" fix.
 */
package com.esri.android.geotrigger.internal.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerDatabaseHelper;
import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.tracking.LocationFix;
import com.esri.android.geotrigger.internal.tracking.Tracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of helper methods used by the service and its helpers.
 */
public final class GeotriggerUtils {
    /**
     * Reports whether Play Services is both on the classpath and usable on this device by
     * comparing isGooglePlayServicesAvailable's result with ConnectionResult.SUCCESS. Both are
     * read by reflection, so the library is not needed at compile time. Missing classes throw
     * unless legacy fallback is allowed, in which case the result is false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        boolean isUsable = false;

        // Both codes stay null unless every reflective read succeeds, and a null code makes the
        // final comparison give false.
        Integer successCode = null;
        Integer availabilityResultCode = null;

        Class<?> playServicesUtilClz = null;

        // Check to see if GooglePlayServices is available
        try {
            playServicesUtilClz = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (ClassNotFoundException e) {
            // If GPS is not available, and they're not deliberately allowing fallback then let them know
            if (!GeotriggerSharedPreferences.isLegacyTrackerFallbackAllowed(context)) {
                // Fails hard only when fallback is disallowed; with fallback allowed the class
                // stays null, the block below is skipped and the method returns false.
                throw new RuntimeException(
                        "Google Play Services is not included as a dependency of this application!\n" +
                        "Without Google Play Services, battery efficiency will suffer.\n" +
                        "Please follow these instructions to include the Google Play Services SDK in your project:\n" +
                        "http://developer.android.com/google/play-services/setup.html\n" +
                        "If you are not able to include Google Play Services, you may enable " +
                        "legacy tracking (at the expense of battery life) by calling " +
                        "GeotriggerService.setLegacyTrackingModeFallbackEnabled(true)\n\n");
            }
        }

        if (playServicesUtilClz != null) {
            try {
                Method isPlayServicesAvailableMeth = playServicesUtilClz.getMethod(
                        "isGooglePlayServicesAvailable", Context.class);

                Class<?> connectionResultClz = Class.forName("com.google.android.gms.common.ConnectionResult");

                Field successField = connectionResultClz.getDeclaredField("SUCCESS");
                // SUCCESS is static, so getInt takes null as the instance.
                successCode = successField.getInt(null);

                // For a static method Method.invoke ignores its first argument, so passing the
                // class object here has no effect on the call.
                availabilityResultCode = (Integer)isPlayServicesAvailableMeth.invoke(playServicesUtilClz, context);

            } catch (RuntimeException ex) {
                // A runtime failure is only logged and falls through; the codes may still be null,
                // which makes the method return false without the user-facing warnings below.
                GTLog.e(GeotriggerUtils.TAG, "Error while trying to access Google Play Services! ", ex);
            } catch (Exception e) {
                // The Play Services classes were found but could not be queried through reflection.
                GTLog.w(GeotriggerUtils.TAG,
                        "Google Play Services are unavailable on this phone! Without Google Play Services, " +
                                "battery efficiency will suffer.");
                GTLog.w(GeotriggerUtils.TAG, "For most devices, Google Play Services can be " +
                        "installed, and you should prompt the user to do so by following the instructions at: " +
                        "http://developer.android.com/google/play-services/setup.html");
                GTLog.w(GeotriggerUtils.TAG, "On devices that cannot obtain Google Play Services, this SDK will fall " +
                        "back to using an older, less battery efficient method of obtaining location updates.");

                // Checked reflection failures, such as a missing method or field, denied access or
                // an exception inside the invoked method, all end here with false.
                return false;
            }
        }

        // Usable only when the invoked check returned exactly the SUCCESS value; any other code,
        // or a code left null by a failure above, gives false.
        if (successCode != null && availabilityResultCode != null &&
                successCode.equals(availabilityResultCode)) {
            isUsable = true;
        }
        return isUsable;
    }

    /**
     * True only for a non-null location that has an accuracy of at most
     * MAX_ACCURACY_FOR_OLD_LOCATION meters and a time strictly inside the last
     * LOCATION_STALENESS_INTERVAL. Example with now at 1,000,000 ms: a fix at 950,000 ms with
     * accuracy 100 passes. A fix at 930,000 ms, 70 s old, fails, as does one with accuracy 300 or
     * with no accuracy at all.
     */
    public static boolean oldLocationIsAcceptable(Location oldLocation) {
        long currentTime = System.currentTimeMillis();

        return oldLocation != null &&
                oldLocation.hasAccuracy() &&
                oldLocation.getAccuracy() <= MAX_ACCURACY_FOR_OLD_LOCATION &&
                oldLocation.getTime() > currentTime - LOCATION_STALENESS_INTERVAL;
    }

    /**
     * Queues one fix for storage. The insert runs later on THREAD_EXECUTOR, so the row may not
     * exist yet when this returns, and the insert's result is not passed back to the caller.
     */
    public static void saveLocationUpdate(Tracker tracker, final LocationFix fix) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        final Context context = tracker.getContext();
        // The helper is created here on the caller's thread, so DATABASE_HELPER is set before the
        // background task reads it.
        prepDatabaseHelper(context);

        THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
                db.insert("fixes", null, fix.toContentValues());
            }
        });
    }

    /**
     * Builds the next upload payload on an executor thread and calls the listener there. When no
     * device is saved, nothingToUpload is instead called directly on the caller's thread. The
     * payload holds up to DEFAULT_MAX_BATCH_SIZE unsent fixes, oldest first, plus the newest fix
     * already marked sent. listener must not be null.
     */
    public static void nextUpload(final Context context, final UploadListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Provided Context cannot be null!");
        }

        prepDatabaseHelper(context);

        if (!GeotriggerSharedPreferences.isDeviceSaved(context)) {
            listener.nothingToUpload();
            GTLog.w(TAG, "Service tried to upload queue with null or unregistered device. If requesting on demand " +
                    "locations, this can happen if you don't wait for onReady to be called.");
        } else {
            THREAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();

                    LocationFix previousFix = null;
                    // The previous fix has to be read before clearSentLocationFixes runs, because
                    // that call deletes every row marked sent, this one included.
                    Cursor previousCursor = getLastUploadedLocationFix(db);
                    if (previousCursor.moveToFirst()) {
                        previousFix = new LocationFix(previousCursor);
                    }
                    previousCursor.close();

                    // We're going to upload next, so go ahead and delete the ones that we already sent
                    clearSentLocationFixes(context);

                    Cursor locationsCursor = getBatchedLocationFixes(db);
                    // cursorCount counts every unsent row, not just this batch, and is passed on
                    // as totalLocationCount so the listener can tell whether more remain.
                    int cursorCount = locationsCursor.getCount();
                    GTLog.d(TAG, String.format("%s location updates waiting to be uploaded.", cursorCount));

                    if (cursorCount > 0) {
                        ArrayList<String> locationIds = new ArrayList<String>(Math.min(cursorCount, DEFAULT_MAX_BATCH_SIZE));
                        JSONArray locationArray = new JSONArray();
                        int _idColumnIndex = locationsCursor.getColumnIndex("_id");

                        // Bundle the queued entries, up to the batch size
                        while (locationsCursor.moveToNext() &&
                                locationsCursor.getPosition() < GeotriggerUtils.DEFAULT_MAX_BATCH_SIZE) {
                            // moveToNext runs before the position check, so rows at positions 0
                            // through 99 are read. With 250 unsent rows the array gets 100 fixes
                            // and locationIds their 100 ids, while cursorCount stays 250.
                            LocationFix location = new LocationFix(locationsCursor);
                            locationArray.put(location.toJson());
                            // Ids are kept as strings in the same order as the JSON array, so the
                            // last one belongs to the newest fix in the batch;
                            // removeLocationFixesFromQueue relies on that.
                            locationIds.add(Integer.toString(locationsCursor.getInt(_idColumnIndex)));
                        }
                        locationsCursor.close();

                        JSONObject previous = null;
                        if (previousFix != null) {
                            previous = previousFix.toJson();
                        }

                        JSONObject locationsJson = new JSONObject();
                        try {
                            locationsJson.put("locations", locationArray);
                            // When there is no previous fix, org.json's put with a null value
                            // removes the key, so "previous" is left out of the payload rather
                            // than sent as JSON null.
                            locationsJson.put("previous", previous);
                            locationsJson.put("nearbyTriggersLimit", NEARBY_TRIGGERS_LIMIT);
                        } catch (JSONException e) {
                            // A JSON error is only logged, and the listener is still called with
                            // whatever keys were already set.
                            GTLog.e(TAG, "Error while creating location update json payload:", e);
                        }

                        // No rows are removed here. They stay unsent until
                        // removeLocationFixesFromQueue gets these ids, so a second nextUpload
                        // before that returns the same batch again.
                        listener.onUploadReady(locationsJson, locationIds, cursorCount);
                    } else {
                        locationsCursor.close();
                        // Let the places that request a next upload know that there isn't anything to return.
                        listener.nothingToUpload();
                        GTLog.d(TAG, "No location fixes to upload!");
                    }
                }
            });
        }
    }

    /**
     * Deletes the given rows in one transaction and re-inserts the fix of the last id with
     * fix_sent set to "1", so it survives as the previous fix for the next nextUpload. ids must be
     * non-empty, and its last element is taken as the fix to keep.
     */
    public static void removeLocationFixesFromQueue(Context context, final ArrayList<String> ids) {
        prepDatabaseHelper(context);

        THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();

                // Keep the most recently uploaded fix, marked as sent, so it can be sent as the previous fix
                String lastUploadedId = ids.get(ids.size() - 1);
                db.beginTransaction();
                try {
                    // Get the location fix information, or null if we can't find one (like if it was deleted between
                    // calling nextUpload() and removeLocationFixesFromQueue)
                    String whereClause = "_id = ?";
                    // Read inside the transaction and before the deletes, because the loop below
                    // removes this row too.
                    Cursor previousCursor = db.query("fixes", null,
                            whereClause, new String[]{lastUploadedId}, null, null, null);
                    LocationFix lastUploadedFix = null;
                    if (previousCursor.moveToFirst()) {
                        lastUploadedFix = new LocationFix(previousCursor);
                    }
                    previousCursor.close();

                    ContentValues fixContentValues = null;

                    if (lastUploadedFix != null) {
                        fixContentValues = lastUploadedFix.toContentValues();
                        // The copy is marked sent, so getBatchedLocationFixes skips it while
                        // getLastUploadedLocationFix can still find it.
                        fixContentValues.put("fix_sent", "1");

                    }

                    for (String id : ids) {
                        // yieldIfContendedSafely may commit part of the work and let other threads
                        // use the database between deletes, so a long id list does not hold the
                        // lock for the whole loop.
                        db.yieldIfContendedSafely();
                        db.delete("fixes",
                                whereClause, new String[]{id});
                    }

                    if (fixContentValues != null) {
                        // "provider" is the null-column hack of SQLiteDatabase.insert: the column
                        // that receives NULL if the values turn out empty.
                        db.insert("fixes",
                                "provider", fixContentValues);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    // Ending without setTransactionSuccessful rolls back, so an exception leaves
                    // every queued row in place.
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Regular tracking path: saves the fix and broadcasts it with isOnDemand false, without
     * requesting an upload. A null location, or a tracker with no context, skips both steps.
     */
    public static void normalLocationUpdate(Tracker tracker, Location location) {
        LocationFix fix = locationFixFromTrackerLocation(tracker, location);
        if (fix != null) {
            saveLocationUpdate(tracker, fix);
            // Sent to receivers in this app's package
            GeotriggerUtils.sendScopedBroadcast(tracker.getContext(),
                    GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED,
                    buildLocationFixBundle(fix, false));
        }
    }

    /**
     * Saves, broadcasts with isOnDemand true, then starts the service with the upload action. The
     * save is only queued on THREAD_EXECUTOR at this point, so it may still be pending when the
     * service starts.
     */
    public static void externalOnDemandLocationUpdate(Tracker tracker, Location location) {
        LocationFix fix = locationFixFromTrackerLocation(tracker, location);
        if (fix != null) {
            saveLocationUpdate(tracker, fix);
            // Send that we've received an update if someone's listening
            GeotriggerUtils.sendScopedBroadcast(tracker.getContext(),
                    GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED,
                    buildLocationFixBundle(fix, true));

            // And now that the update is saved, send a message back saying the queue is ready
            GeotriggerUtils.uploadIntervalReached(tracker);
        }
    }

    /**
     * Broadcast only, with isOnDemand true; unlike externalOnDemandLocationUpdate nothing is saved
     * and no upload is requested.
     */
    public static void possibleDuplicateExternalOnDemandLocationUpdate(Tracker tracker, Location location) {
        LocationFix fix = locationFixFromTrackerLocation(tracker, location);
        if (fix != null) {
            // Send that we've received an update if someone's listening
            GeotriggerUtils.sendScopedBroadcast(tracker.getContext(),
                    GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED,
                    buildLocationFixBundle(fix, true));
        }
    }

    /**
     * Same steps as externalOnDemandLocationUpdate, but the broadcast carries isOnDemand false.
     */
    public static void internalOnDemandLocationUpdate(Tracker tracker, Location location) {
        LocationFix fix = locationFixFromTrackerLocation(tracker, location);
        if (fix != null) {
            saveLocationUpdate(tracker, fix);
            // Send that we've received an update if someone's listening
            GeotriggerUtils.sendScopedBroadcast(tracker.getContext(),
                    GeotriggerUtils.ACTION_LOCATION_UPDATE_RECEIVED,
                    buildLocationFixBundle(fix, false));

            // And now that the update is saved, send a message back saying the queue is ready
            GeotriggerUtils.uploadIntervalReached(tracker);
        }
    }

    /**
     * Stores the fix as a Parcelable under EXTRA_LOCATION next to the on-demand flag, the two
     * extras that receivers of ACTION_LOCATION_UPDATE_RECEIVED read.
     */
    private static Bundle buildLocationFixBundle(LocationFix fix, boolean isOnDemand) {
        Bundle lfBundle = new Bundle();
        lfBundle.putParcelable(GeotriggerUtils.EXTRA_LOCATION, fix);
        lfBundle.putBoolean(GeotriggerUtils.EXTRA_IS_ON_DEMAND, isOnDemand);
        return lfBundle;
    }

    /**
     * Returns null when the location or the tracker's context is null, which makes each caller
     * skip saving and broadcasting; a null tracker throws instead. fixTimestamp may overwrite the
     * time on the caller's own Location object.
     */
    private static LocationFix locationFixFromTrackerLocation(Tracker tracker, Location location) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        LocationFix fix = null;
        if (location != null) {
            Context context = tracker.getContext();

            if (context != null) {
                fix = new LocationFix(fixTimestamp(location));

                fix.populateBatteryState(context);
                String profile = tracker.getProfile();
                fix.setTrackingProfile(profile);
                // Only the adaptive profile records the tracker's adaptive interval as the fix's
                // min time; other profiles leave it unset.
                if (TRACKING_PROFILE_ADAPTIVE.equals(profile)) {
                    fix.setMinTime(tracker.getAdaptiveInterval());
                }
            }
        }
        return fix;
    }

    /**
     * Starts the tracker's own service class with the upload action; the tracker must not be null.
     */
    public static void uploadIntervalReached(Tracker tracker) {
        Intent intent = getServiceIntent(tracker);
        intent.setAction(ACTION_UPLOAD_INTERVAL_REACHED);
        tracker.startService(intent);
    }

    private static Intent getServiceIntent(Tracker tracker) {
        if (tracker == null) {
            throw new IllegalArgumentException("Provided Tracker cannot be null!");
        }
        // An explicit intent naming the tracker's service class, so it reaches that component
        // only.
        return new Intent(tracker.getContext(), tracker.getServiceClass());
    }

    public static void sendScopedBroadcast(Context context, String action) {
        sendScopedBroadcast(context, action, null);
    }

    public static void sendScopedBroadcast(Context context, String action, Bundle extras) {
        Intent broadcastIntent = new Intent(action);
        // setPackage limits delivery to receivers in this app's package, so the location extras
        // are not seen by other apps.
        broadcastIntent.setPackage(context.getPackageName());
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * True only for a non-empty profile that differs from oldProfile and is one of the four known
     * names. Example: ("fine", "rough") gives true; ("fine", "fine") gives false with a debug log;
     * ("walk", "rough") gives false with a warning; null or "" gives false silently.
     */
    public static boolean canSwitchToProfile(String newProfile, String oldProfile) {
        boolean canSwitch = false;
        if (!TextUtils.isEmpty(newProfile)) {
            if (newProfile.equals(oldProfile)) {
                // If they're the same, it's ok, but don't switch
                GTLog.d(TAG, String.format("Ignoring request to set tracking profile. Already set to %s", newProfile));
            } else if (newProfile.equals(GeotriggerUtils.TRACKING_PROFILE_OFF) ||
                    newProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ROUGH) ||
                    newProfile.equals(GeotriggerUtils.TRACKING_PROFILE_ADAPTIVE) ||
                    newProfile.equals(GeotriggerUtils.TRACKING_PROFILE_FINE)) {
                canSwitch = true;
            } else {
                GTLog.w(TAG, String.format("Unable to change tracking profile from '%s' to '%s'.", oldProfile,
                        newProfile));
            }
        }
        return canSwitch;
    }

    /**
     * Creates one shared helper from the first context passed; later calls keep that helper
     * whatever context they pass.
     */
    private static void prepDatabaseHelper(Context context) {
        if (DATABASE_HELPER == null) {
            DATABASE_HELPER = new GeotriggerDatabaseHelper(context);
        }
    }

    /**
     * Null stays null; otherwise the epoch milliseconds are wrapped in a Date and formatted.
     */
    public static String formatTimestamp(Long timestamp) {
        String formattedTime = null;
        if (timestamp != null) {
            formattedTime = formatTimestamp(new Date(timestamp));
        }

        return formattedTime;
    }

    public static String formatTimestamp(Date date) {
        String timestamp = null;
        if (date != null) {
            // ISO 8601 timestamp, formatted with the US locale
            SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_DATE, Locale.US);
            timestamp = formatter.format(date);
        }
        return timestamp;
    }

    /**
     * Replaces a location time that is more than 12 hours, 43,200,000 ms, away from the system
     * clock in either direction. Example: a fix stamped 13 hours behind now differs by 46,800,000
     * ms and gets now, while one 11 hours off keeps its own time.
     */
    private static Location fixTimestamp(Location location) {
        long maxTimeDelta = 1000 * 60 * 60 * 12; // half a day

        long now = System.currentTimeMillis();
        if (Math.abs(location.getTime() - now) > maxTimeDelta) {
            GTLog.d(TAG, "Incorrect location timestamp! Falling back to system clock.");
            location.setTime(now);
        }
        return location;
    }

    /**
     * Deletes every row marked sent. It runs on the calling thread, which is the executor thread
     * when called from nextUpload.
     */
    private static void clearSentLocationFixes(Context context) {
        prepDatabaseHelper(context);
        SQLiteDatabase db = DATABASE_HELPER.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "fix_sent = ?";
            db.delete("fixes", whereClause, new String[]{"1"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * At most one row: the sent fix with the latest timestamp, or an empty cursor when none is
     * marked sent.
     */
    private static Cursor getLastUploadedLocationFix(SQLiteDatabase db) {
        String whereClause = "fix_sent = ?";
        String[] whereArgs = {"1"};
        String orderBy = "timestamp DESC";
        String limit = "1";
        return db.query("fixes", null, whereClause,
                whereArgs, null, null, orderBy, limit);
    }

    /**
     * Returns every unsent row oldest first; nextUpload reads only the first
     * DEFAULT_MAX_BATCH_SIZE of them, leaving the rest for later batches.
     */
    private static Cursor getBatchedLocationFixes(SQLiteDatabase db) {
        String whereClause = "fix_sent = ?";
        String[] whereArgs = {"0"};
        String orderBy = "timestamp ASC";
        return db.query("fixes", null, whereClause,
                whereArgs, null, null, orderBy);
    }

    /**
     * Callback for nextUpload: onUploadReady receives the payload, the row ids that
     * removeLocationFixesFromQueue takes, and the count of all unsent rows, while nothingToUpload
     * signals that there is no payload.
     */
    public interface UploadListener {
        public void onUploadReady(JSONObject postData, ArrayList<String> locationIds, int totalLocationCount);

        public void nothingToUpload();
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private GeotriggerUtils() {

    }

    // Maximum number of cached entries bundled into one upload
    private static final int DEFAULT_MAX_BATCH_SIZE = 100;
    // Number of nearby triggers requested from the server with each upload
    private static final int NEARBY_TRIGGERS_LIMIT = 20;
    // Do not use any location that's older than one minute ago or worse than 255m
    private static final int MAX_ACCURACY_FOR_OLD_LOCATION = 255;
    /**
     * Age limit, in milliseconds, that oldLocationIsAcceptable uses to reject old locations.
     */
    public static final long LOCATION_STALENESS_INTERVAL = 60 * 1000; // 1 min
    public static final String ISO_8601_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * The four profile names accepted by canSwitchToProfile; adaptive also makes fixes carry the
     * tracker's adaptive interval.
     */
    public static final String TRACKING_PROFILE_OFF = "off";
    public static final String TRACKING_PROFILE_ROUGH = "rough";
    public static final String TRACKING_PROFILE_ADAPTIVE = "adaptive";
    public static final String TRACKING_PROFILE_FINE = "fine";
    /**
     * A cached pool makes new threads as needed, so tasks may run concurrently and the order of
     * submission does not fix the order of completion, for example between a save and a later
     * nextUpload.
     */
    public static final ExecutorService THREAD_EXECUTOR = Executors.newCachedThreadPool();

    public static final String ACTION_LOCATION_UPDATE_RECEIVED = "com.esri.android.geotrigger.action.LOCATION_UPDATE_RECEIVED";
    public static final String EXTRA_LOCATION = "com.esri.android.geotrigger.extra.LOCATION";
    public static final String EXTRA_IS_ON_DEMAND = "com.esri.android.geotrigger.action.IS_ON_DEMAND";
    public static final String ACTION_UPLOAD_INTERVAL_REACHED = "com.esri.android.geotrigger.action.UPLOAD_INTERVAL_REACHED";

    private static final String TAG = "GeotriggerUtils";
    /**
     * Stays null until prepDatabaseHelper first runs, which every database path here calls before
     * use.
     */
    private static GeotriggerDatabaseHelper DATABASE_HELPER;
}
