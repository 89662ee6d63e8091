/* Stand-in for Google Play services' Circle (outside code, not served by any registry): a circle on the map,
 * in metres, equal only to itself; remove() takes it off the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final List<Circle> onMap;
	private final LatLng center;
	private double radius;
	private final int strokeColor;
	private final int fillColor;

	/** Made by GoogleMap.addCircle, which passes the map's list of circles. */
	public Circle(CircleOptions options, List<Circle> onMap) {
		this.onMap = onMap;
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}

	public LatLng getCenter() { return center; }
	public double getRadius() { return radius; }
	public void setRadius(double radius) { this.radius = radius; }
	public int getStrokeColor() { return strokeColor; }

	public void remove() {
		onMap.remove(this);
	}
}
