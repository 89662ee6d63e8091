/* Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi (outside code): keeps
 * the app's fences with the PendingIntent each reports to (one added again under its id replaces the old),
 * and removes them by id or by PendingIntent. Watching the fences and firing transitions is the device's
 * part: getKeptFences lets a run that plays the device see what it would watch. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingApi {
    /** Per application, as the device keeps them. */
    private static final Map<Context, Map<Geofence, PendingIntent>> sFences = new WeakHashMap<>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                              PendingIntent pendingIntent) {
        synchronized (sFences) {
            Map<Geofence, PendingIntent> fences = fences(client);
            for (Geofence geofence : geofences) {
                fences.keySet().removeIf(kept -> kept.getRequestId().equals(geofence.getRequestId()));
                fences.put(geofence, pendingIntent);
            }
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (sFences) {
            fences(client).keySet().removeIf(kept -> requestIds.contains(kept.getRequestId()));
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        synchronized (sFences) {
            fences(client).values().removeIf(pendingIntent::equals);
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    /** The fences kept for the context's application, each with the PendingIntent its transitions go to. */
    public static Map<Geofence, PendingIntent> getKeptFences(Context context) {
        synchronized (sFences) {
            Map<Geofence, PendingIntent> fences = sFences.get(context.getApplicationContext());
            return fences == null ? Collections.emptyMap()
                                  : Collections.unmodifiableMap(new LinkedHashMap<>(fences));
        }
    }

    private static Map<Geofence, PendingIntent> fences(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return sFences.computeIfAbsent(client.getContext().getApplicationContext(), app -> new LinkedHashMap<>());
    }
}
