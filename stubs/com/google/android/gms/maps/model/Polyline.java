/* Stand-in for Google Play services' Polyline (outside code, not served by any registry): a line on the map,
 * equal only to itself; remove() takes it off the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> onMap;
	private final List<LatLng> points;
	private final int color;
	private final float width;

	/** Made by GoogleMap.addPolyline, which passes the map's list of polylines. */
	public Polyline(PolylineOptions options, List<Polyline> onMap) {
		this.onMap = onMap;
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
	public int getColor() { return color; }
	public float getWidth() { return width; }

	public void remove() {
		onMap.remove(this);
	}
}
