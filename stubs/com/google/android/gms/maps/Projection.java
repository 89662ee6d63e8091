/* Stand-in for Google Play services' Projection (outside code, not served by any registry): a linear
 * mapping around the camera target at the view's centre, 256 px for 360 degrees at zoom 0. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final LatLng target;
	private final double degreesPerPixel;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.target = camera.target;
		this.degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
		this.width = width;
		this.height = height;
	}

	static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(width / 2.0 + (location.longitude - target.longitude) / degreesPerPixel),
				(int) Math.round(height / 2.0 - (location.latitude - target.latitude) / degreesPerPixel));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - height / 2.0) * degreesPerPixel,
				target.longitude + (point.x - width / 2.0) * degreesPerPixel);
	}
}
