/*
 * Links one flag's marker annotation with the circle drawn around it, and holds per-flag focus and
 * drag state. FSMapView replaces the circle object whenever it restyles or moves it, so the circle
 * reference changes while the pin stays the same. The pin is null for the current user's flag, and
 * the drag state is null until a drag begins.
 */
package com.brinomex.mapmodule.android.FSMapView;

import com.brinomex.mapmodule.android.FSMapView.Constants.MapCircleOverlayDragState;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

public class MapPinPair {
	private Circle mCircle;
	private PinAnnotation mPin;
	private MapCircleOverlayDragState mDragState;
	private boolean mIsFocused;
	private LatLng mStartDragPosition;
	
	
	public MapPinPair(PinAnnotation pin, Circle circle) {
		mPin = pin;
		mCircle = circle;
	}
	
	public PinAnnotation getPin() {
		return mPin;
	}
	
	public void setFocused(boolean focus) {
		mIsFocused = focus;
	}
	
	public boolean isFocused() {
		return mIsFocused;
	}
	
	public void setDragState(MapCircleOverlayDragState dragState) {
		mDragState = dragState;
	}
	
	public MapCircleOverlayDragState getDragState() {
		return mDragState;
	}
	
	public Circle getCircle() {
		return mCircle;
	}
	
	public void setCircle(Circle circle) {
		mCircle = circle;
	}

	public LatLng getStartDragPosition() {
		return mStartDragPosition;
	}

	public void setStartDragPosition(LatLng mStartDragPosition) {
		this.mStartDragPosition = mStartDragPosition;
	}

}
