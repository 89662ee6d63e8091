package com.brinomex.mapmodule.android.FSMapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws the route on one map. Each map has its own helper, and a new route takes the place of the
 * one drawn before.
 */
public class RouteHelper {

	private static final float ROUTE_LINE_WIDTH = 4f;

	private static final Map<GoogleMap, RouteHelper> sInstances = new WeakHashMap<GoogleMap, RouteHelper>();

	private final GoogleMap mMap;
	private Polyline mRoute;

	private RouteHelper(GoogleMap map) {
		mMap = map;
	}

	public static synchronized RouteHelper getInstance(GoogleMap map) {
		RouteHelper helper = sInstances.get(map);
		if (helper == null) {
			helper = new RouteHelper(map);
			sInstances.put(map, helper);
		}
		return helper;
	}

	public void drawRoute(LatLng from, LatLng to) {
		if (mRoute != null) {
			mRoute.remove();
		}
		mRoute = mMap.addPolyline(new PolylineOptions()
				.add(from, to)
				.color(FSMapView.ROUTE_STROKE_COLOR)
				.width(ROUTE_LINE_WIDTH));
	}
}
