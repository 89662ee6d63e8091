/* Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (outside
 * code): hands on to the device's android.location.LocationManager. The last location is the newest last
 * known fix of its enabled providers; updates come from its enabled providers (the passive one for
 * PRIORITY_NO_POWER) at the request's interval until removeLocationUpdates. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> mForwarders = new IdentityHashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** A listener already registered gets the new request in place of its old one. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        // Returns nothing, unlike the library's PendingResult, and always delivers on the main
        // looper rather than on the calling thread's looper as the library does.
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(manager, listener);
        mForwarders.put(listener, forwarder);
        if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getInterval(), 0f, forwarder,
                    Looper.getMainLooper());
            return;
        }
        // Each enabled non-passive provider reports on its own at zero minimum distance, so fixes
        // from several providers can interleave rather than arrive as one fused stream.
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            forwarder.mManager.removeUpdates(forwarder);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Forwarder implements android.location.LocationListener {
        final LocationManager mManager;
        final LocationListener mListener;

        Forwarder(LocationManager manager, LocationListener listener) {
            mManager = manager;
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }
    }
}
