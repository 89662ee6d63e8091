/*
 * Callback interface for map flags: a tap by flag id, or a finished drag with its new coordinates.
 */
package com.brinomex.mapmodule.android.FSMapView;

public interface ITiMapEventListener {
	public void onTapped(long flagId);
	public void onDragEnded(long flagId, double latitude, double longitude);
}
