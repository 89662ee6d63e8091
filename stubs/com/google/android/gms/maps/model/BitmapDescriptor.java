/* Stand-in for Google Play services' BitmapDescriptor (outside code, not served by any registry): names the
 * drawable resource an icon is drawn from. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
