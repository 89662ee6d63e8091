/*
 * Enumerations shared across the map module: a circle's drag phase, a pin's status and a flag's
 * icon style.
 */
package com.brinomex.mapmodule.android.FSMapView;

public interface Constants {
	public static enum MapCircleOverlayDragState {
		NONE, STARTING, DRAGGING, CANCELING, ENDING
	}
	
	public static enum PinType {
		PIN_NEW, PIN_OK, PIN_DISABLED
	}
	
	public static enum FlagType {
		FLAG_BLUE, FLAG_BLUE_SMALL, FLAG_YELLOW_SMALL
	}
}
