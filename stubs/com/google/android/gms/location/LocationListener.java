/* Stand-in for Google Play services' com.google.android.gms.location.LocationListener (outside code):
 * receives the fixes that FusedLocationProviderApi.requestLocationUpdates delivers. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
