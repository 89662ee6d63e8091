/* Stand-in for Google Play services' GoogleMap (outside code, not served by any registry): keeps the
 * markers, circles and polylines added to it, its camera and its listeners. The renderer's part (marker
 * taps and drags, map loaded) is played by calling the listeners read from it. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Added shapes live in three lists, which clear() empties and from which Circle and Polyline
 * remove themselves; moveCamera replaces the one camera that getProjection reads.
 */
public class GoogleMap {

	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}
	public interface OnMapLoadedCallback { void onMapLoaded(); }
	public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);

	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(View view) {
		this.view = view;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public final void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	/** Throws IllegalStateException for bounds while the map's view has no size yet. */
	public final void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	/** The bitmap is drawn from the map's view and handed over on the main thread. */
	public final void snapshot(final SnapshotReadyCallback callback) {
		// The bitmap is only what the map's view draws itself, with no added marker or shape
		// rendered into it, unlike Google Maps, whose snapshot shows the rendered map.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
						Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
	public final void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
	/**
	 * Stored but never called in this stub, whereas Google Maps calls it while a draggable marker
	 * is dragged.
	 */
	public final void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) { mapLoadedCallback = callback; }

	// Read by runs that play the renderer.
	public OnMarkerClickListener getOnMarkerClickListener() { return markerClickListener; }
	public OnMapLoadedCallback getOnMapLoadedCallback() { return mapLoadedCallback; }
	public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
	public List<Circle> getCircles() { return Collections.unmodifiableList(circles); }
	public List<Polyline> getPolylines() { return Collections.unmodifiableList(polylines); }
}
