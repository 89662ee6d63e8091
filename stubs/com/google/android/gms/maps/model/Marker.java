/* Stand-in for Google Play services' Marker (outside code, not served by any registry): a marker on the map,
 * equal only to itself. */
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final BitmapDescriptor icon;
	private final boolean draggable;
	private boolean visible = true;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() { return position; }
	public void setPosition(LatLng position) { this.position = position; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isDraggable() { return draggable; }
	public BitmapDescriptor getIcon() { return icon; }
}
