/*
 * Holds a map marker together with its flag id, flag icon style, pin status and the position it
 * was created at. FSMapView reports the flag id in tap and drag-end callbacks, uses it to find
 * circles to resize, and compares markers to identify taps. Nothing in FSMapView updates the
 * stored position when the marker is dragged. Implementing Constants lets the enum names be used
 * unqualified.
 */
package com.brinomex.mapmodule.android.FSMapView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class PinAnnotation implements Constants {
	private long mFlagId;
	private FlagType mFlagType;
	private PinType mPinType;
	private Marker mMarker;
	private LatLng mPinPosition;
	
	public PinAnnotation(Marker marker, LatLng pinPosition, FlagType flagType, PinType pinType, long flagId) {
		mFlagType = flagType;
		mPinType = pinType;
		mFlagId = flagId;
		mMarker = marker;
		mPinPosition = pinPosition;
	}
	
	public long getFlagId() {
		return mFlagId;
	}
	
	public void setFlagId(long mFlagId) {
		this.mFlagId = mFlagId;
	}
	
	public FlagType getFlagType() {
		return mFlagType;
	}
	
	public void setFlagType(FlagType flagType) {
		this.mFlagType = flagType;
	}
	
	public PinType getPinType() {
		return mPinType;
	}
	
	public void setPinType(PinType pinType) {
		this.mPinType = pinType;
	}
	
	public Marker getMarker() {
		return mMarker;
	}
	
	public void setMarker(Marker marker) {
		this.mMarker = marker;
	}
	
	public LatLng getPinPosition() {
		return mPinPosition;
	}
	
	public void setPinPosition(LatLng position) {
		this.mPinPosition = position;
	}
}
