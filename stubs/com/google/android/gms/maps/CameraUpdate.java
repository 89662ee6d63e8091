/* Stand-in for Google Play services' CameraUpdate (outside code, not served by any registry): a camera move
 * to a target (keeping or setting the zoom) or to bounds fitted into the map's view. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng target;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition from, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target, from.zoom);
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Map size can't be 0: the map's view has not been laid out yet");
		}
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double degreesPerPixel = Math.max((ne.longitude - sw.longitude) / Math.max(1, width - 2 * padding),
				(ne.latitude - sw.latitude) / Math.max(1, height - 2 * padding));
		float zoom = (float) Math.min(21, Math.max(0, Projection.log2(360 / (256 * degreesPerPixel))));
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		return new CameraPosition(centre, zoom);
	}
}
