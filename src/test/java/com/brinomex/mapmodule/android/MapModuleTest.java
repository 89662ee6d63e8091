/*
 * Robolectric tests that build the app's activity, create a map view proxy from an empty creation
 * dict and check how its script-facing calls become markers, circles, polylines, camera moves and
 * callbacks, read back through the GoogleMap the view exposes. Each test starts from openMapView,
 * and most then call show: it attaches the native view to the activity layout and drains the main
 * looper before the map is fetched, so work posted during layout has run. Calls are made either
 * straight from the test thread or through offMain, which runs them on a second thread while the
 * test thread keeps the main looper moving. Events reach the tests through one callback that
 * appends each payload to got, which the assertions read in arrival order. A Geocoder shadow
 * answers address searches from a static table that a test fills.
 */
package com.brinomex.mapmodule.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brinomex.mapmodule.android.FSMapView.FSMapView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.tornelix.flagspree.FlagspreeActivity;
import com.tornelix.flagspree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The map view as the script layer drives it; the tests play the user's touches and the map renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapModuleTest.DeviceGeocoder.class)
public class MapModuleTest
{
	/** The device's geocoder service: knows the places a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder
	{
		/**
		 * Static, so it is shared by every test in the run and keyed by the exact name string; no
		 * test in this class clears it, so entries stay for later tests.
		 */
		static final Map<String, List<Address>> places = new HashMap<String, List<Address>>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max)
		{
			// An unknown name gives an empty list rather than null.
			List<Address> found = places.containsKey(name) ? places.get(name) : new ArrayList<Address>();
			// Gives at most max entries, copied into a new list so that changing the result leaves
			// the table as it was. For example, with two stored addresses, max 1 gives only the
			// first and max 0 gives an empty list.
			return new ArrayList<Address>(found.subList(0, Math.min(max, found.size())));
		}
	}

	private FlagspreeActivity activity;
	private ViewProxy proxy;
	private View view;
	private GoogleMap map;
	/**
	 * A thread-safe list, because a callback can be added to from another thread while the test
	 * thread reads it, as in search and offMain.
	 */
	private final List<HashMap> got = new CopyOnWriteArrayList<HashMap>();
	/**
	 * The one listener every test registers; it only records the payload, so a test checks events
	 * by reading got.
	 */
	private final KrollFunction callback = (self, data) -> got.add(data);

	@Before
	public void openMapView()
	{
		// setup() takes the activity through create, start and resume, so its layout is ready to
		// take the map view.
		activity = Robolectric.buildActivity(FlagspreeActivity.class).setup().get();
		proxy = new ViewProxy();
		proxy.handleCreationDict(new KrollDict());
		// The native view is created here but is not attached until show runs, which lets tests
		// change it or make calls before the map exists.
		view = proxy.getOrCreateView().getNativeView();
	}

	/**
	 * Attaching and idling happen before getMap is read, so layout and any work it posted have
	 * run; tests that need a hidden view or calls made before the map do that setup before calling
	 * this.
	 */
	private void show()
	{
		activity.getLayout().addView(view);
		idle();
		map = ((FragmentView) proxy.getOrCreateView()).getMap();
	}

	private static void idle()
	{
		// Runs the tasks already due on Robolectric's main looper; anything posted afterwards
		// needs another idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a call's argument map from alternating keys and values, e.g. args("flagId", 3,
	 * "value", 750) gives {flagId=3, value=750}. An odd count throws
	 * ArrayIndexOutOfBoundsException when it reads the value after the last key.
	 */
	private static HashMap<String, Object> args(Object... pairs)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** As a script running on its own thread calls: the caller waits while the main thread does the work. */
	private static void offMain(Runnable call) throws InterruptedException
	{
		Thread script = new Thread(call);
		script.start();
		// While the script thread is alive, the main looper is idled and the thread is joined for
		// at most 5 ms at a time, so main-thread work the thread waits on can run.
		while (script.isAlive()) {
			idle();
			script.join(5);
		}
		// A last idle runs anything the thread posted just before it ended.
		idle();
	}

	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the final 0 is the meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static int icon(Marker marker)
	{
		return marker.getIcon().getResourceId();
	}

	@Test
	public void mapComesUpInTheViewAndTouchesFireTouchEvents()
	{
		show();
		FragmentView fragmentView = (FragmentView) proxy.getOrCreateView();
		assertTrue(fragmentView.getFragment() instanceof DraggableMapFragment);
		assertTrue(map.getOnMarkerClickListener() instanceof FSMapView);
		assertEquals(View.GONE, ((DraggableMapFragment) fragmentView.getFragment()).getNewFlagImage().getVisibility());
		// Listeners go on after show and before any touch, so every dispatched event below is
		// expected to be recorded.
		for (String name : new String[] {"touchstart", "touchmove", "touchend", "touchcancel"}) {
			proxy.addEventListener(name, callback);
		}

		// Two gestures: down, move and up ending at (30, 40), then down and cancel at (5, 6). They
		// are expected as five events in that order.
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 30, 40);
		touch(MotionEvent.ACTION_UP, 30, 40);
		touch(MotionEvent.ACTION_DOWN, 5, 6);
		touch(MotionEvent.ACTION_CANCEL, 5, 6);

		List<Object> types = new ArrayList<Object>();
		for (HashMap event : got) {
			types.add(event.get("type"));
		}
		assertEquals(Arrays.asList("touchstart", "touchmove", "touchend", "touchstart", "touchcancel"), types);
		// got.get(1) is the move event, whose x and y are the floats passed to touch.
		assertEquals(30f, got.get(1).get("x"));
		assertEquals(40f, got.get(1).get("y"));
		assertSame(proxy, got.get(0).get("source"));
	}

	@Test
	public void flagsGetTheIconOfTheirKindAndStateAndACircle() throws InterruptedException
	{
		show();
		// The user location marker is set first, so it takes marker index 0 and the six flags are
		// expected at indexes 1 to 6 in the order they are created.
		proxy.setUserLocation(args("latitude", 45.0, "longitude", 7.0));
		// Public flags are created from another thread and private flags from the test thread;
		// both paths are expected to give the same kind of result.
		offMain(() -> {
			proxy.createPublicFlag(args("latitude", 45.1, "longitude", 7.1, "radius", 100, "flagId", 1));
			proxy.createPublicNewFlag(args("latitude", 45.2, "longitude", 7.2, "radius", 200, "flagId", 2));
			proxy.createPublicTrippedFlag(args("latitude", 45.3, "longitude", 7.3, "radius", 300, "flagId", 3));
		});
		proxy.createPrivateFlag(args("latitude", 45.4, "longitude", 7.4, "radius", 400, "flagId", 4));
		proxy.createPrivateNewFlag(args("latitude", 45.5, "longitude", 7.5, "radius", 500, "flagId", 5));
		proxy.createPrivateTrippedFlag(args("latitude", 45.6, "longitude", 7.6, "radius", 600, "flagId", 6));
		// Drains the looper in case the direct calls posted their work, before the map is read.
		idle();

		List<Marker> markers = map.getMarkers();
		List<Circle> circles = map.getCircles();
		// Expected icon for each marker index: 0 is the user location, then one icon per create
		// call in the order above.
		int[] icons = {R.drawable.user_location, R.drawable.flag_yellow_small, R.drawable.flag_group_new,
			R.drawable.flag_group_ok, R.drawable.flag_blue_small, R.drawable.flag_personal_new, R.drawable.flag_personal_ok};
		assertEquals(7, markers.size());
		assertEquals(6, circles.size());
		for (int i = 1; i <= 6; i++) {
			assertEquals(icons[i], icon(markers.get(i)));
			assertFalse(markers.get(i).isDraggable());
			// Flag i is expected at (45 + i/10, 7 + i/10), e.g. flag 3 at (45.3, 7.3). Its circle
			// sits at index i - 1, because the user marker has no circle, and has a radius of i *
			// 100.
			assertEquals(new LatLng(45 + i / 10.0, 7 + i / 10.0), markers.get(i).getPosition());
			assertEquals(markers.get(i).getPosition(), circles.get(i - 1).getCenter());
			assertEquals(i * 100, circles.get(i - 1).getRadius(), 0);
		}

		// Only flag 3's circle, at index 2, changes to 750; flag 4's circle stays at 400.
		proxy.setSliderValue(args("flagId", 3, "value", 750));
		idle();
		assertEquals(750, circles.get(2).getRadius(), 0);
		assertEquals(400, circles.get(3).getRadius(), 0);

		// Removing all flags is expected to leave only the user marker, still at its last location
		// (45, 7).
		offMain(() -> proxy.removeAllFlagsFromMap());
		assertEquals(0, map.getCircles().size());
		assertEquals(1, map.getMarkers().size());
		assertEquals(R.drawable.user_location, icon(map.getMarkers().get(0)));
		assertEquals(new LatLng(45, 7), map.getMarkers().get(0).getPosition());
	}

	@Test
	public void currentUserFlagMovesToWhereTheCameraComesToRest() throws InterruptedException
	{
		show();
		// This public flag exists before the current user flag is made; afterwards the map is
		// expected to have no markers at all.
		proxy.createPublicFlag(args("latitude", 1, "longitude", 1, "radius", 100, "flagId", 1));
		proxy.setFlagEventListeners(args("onDragEnded", callback));
		// After this call the map is expected to hold one circle and no marker; the current user
		// flag appears as the image over the map instead of as a marker.
		offMain(() -> proxy.createCurrentUserFlag(args("latitude", 45.0, "longitude", 7.0, "radius", 150, "isPublic", true)));
		// Changes the current user pin's radius from 150 to 250.
		proxy.setSliderValueForCurrentUserPin(args("value", 250));
		idle();

		assertEquals(0, map.getMarkers().size());
		assertEquals(1, map.getCircles().size());
		Circle circle = map.getCircles().get(0);
		assertEquals(new LatLng(45, 7), circle.getCenter());
		assertEquals(250, circle.getRadius(), 0);
		assertEquals(FSMapView.CIRCLE_STAY_STROKE_COLOR, circle.getStrokeColor());
		ImageView newFlag = ((DraggableMapFragment) ((FragmentView) proxy.getOrCreateView()).getFragment()).getNewFlagImage();
		assertEquals(View.VISIBLE, newFlag.getVisibility());
		assertEquals(R.drawable.flag_yellow, shadowOf(newFlag.getDrawable()).getCreatedFromResId());

		// Pressing down is expected to switch the circle to the drag stroke colour.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(FSMapView.CIRCLE_DRAG_STROKE_COLOR, map.getCircles().get(0).getStrokeColor());
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.01, 7.02))); // the user pans the map
		// No drag-end event is expected while the finger is still down.
		assertTrue(got.isEmpty());
		// Lifting the finger is expected to move the circle's centre to the camera target (45.01,
		// 7.02), not to the touch point, keeping its radius and restoring the stay colour. It
		// should also fire onDragEnded once.
		touch(MotionEvent.ACTION_UP, 150, 120);

		circle = map.getCircles().get(0);
		assertEquals(1, map.getCircles().size());
		assertEquals(new LatLng(45.01, 7.02), circle.getCenter());
		assertEquals(250, circle.getRadius(), 0);
		assertEquals(FSMapView.CIRCLE_STAY_STROKE_COLOR, circle.getStrokeColor());
		assertEquals(1, got.size());
		// The current user's flag reports id 0, as a long.
		assertEquals(0L, got.get(0).get("flagId"));
		assertEquals(45.01, got.get(0).get("latitude"));
		assertEquals(7.02, got.get(0).get("longitude"));
	}

	@Test
	public void userMarkerIsAddedThenMovedAndCenterFitsTheDeltas()
	{
		show();
		proxy.setUserLocation(args("latitude", 45.0, "longitude", 7.0));
		// The second location is expected to move the existing marker rather than add one: a
		// single marker at (60, 10).
		proxy.setUserLocation(args("latitude", 60.0, "longitude", 10.0));
		// The deltas are metres on each side of the centre: 1000 here.
		proxy.setCenter(args("latitude", 60.0, "longitude", 10.0, "latitudeDelta", 1000, "longitudeDelta", 1000));
		idle();

		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(60, 10), map.getMarkers().get(0).getPosition());
		assertEquals(new LatLng(60, 10), map.getCameraPosition().target);
		// 1000 m each side: 2 * 1000 / 111325 degrees of latitude, twice that of longitude at 60 degrees
		double longSpan = 2 * 1000 / 111325.0 / Math.cos(Math.toRadians(60));
		// Worked value: cos 60° is 0.5, so the expected span is 2000 / 111325 / 0.5 ≈ 0.03593
		// degrees, measured between the left and right edges of the view's top row.
		int width = view.getWidth();
		double left = map.getProjection().fromScreenLocation(new Point(0, 0)).longitude;
		double right = map.getProjection().fromScreenLocation(new Point(width, 0)).longitude;
		assertEquals(longSpan, right - left, 1e-6);
	}

	@Test
	public void centerBeforeTheMapHasASizeWaitsForTheMapToLoad()
	{
		// A GONE view gets no size in layout, so the centre set below is expected to leave the
		// camera at (0, 0).
		view.setVisibility(View.GONE);
		show();
		proxy.setCenter(args("latitude", 60.0, "longitude", 10.0, "latitudeDelta", 1000, "longitudeDelta", 1000));
		idle();
		assertEquals(new LatLng(0, 0), map.getCameraPosition().target);

		view.setVisibility(View.VISIBLE);
		idle();
		// The test fires the map's loaded callback itself; the deferred centre is expected to be
		// applied then.
		map.getOnMapLoadedCallback().onMapLoaded();
		assertEquals(new LatLng(60, 10), map.getCameraPosition().target);
	}

	@Test
	public void callsBeforeTheMapExistsAreDropped()
	{
		// A view that is released without ever being shown is expected to give a null native view.
		ViewProxy unshown = new ViewProxy();
		unshown.handleCreationDict(new KrollDict());
		TiUIView released = unshown.getOrCreateView();
		released.release();
		assertNull(released.getNativeView());

		// Both calls come before show, when no map exists yet; neither a marker nor a snapshot
		// callback is expected once the map appears.
		proxy.createPublicFlag(args("latitude", 1, "longitude", 1, "radius", 100, "flagId", 1));
		proxy.toImage(args("getSnapshotEnded", callback));
		idle();
		show();
		assertTrue(map.getMarkers().isEmpty());
		assertTrue(got.isEmpty());
	}

	@Test
	public void drawRouteReplacesThePreviousRoute()
	{
		show();
		proxy.drawRoute(args("fromLatitude", 45.0, "fromLongitude", 7.0, "toLatitude", 45.5, "toLongitude", 7.5));
		// The second route is expected to replace the first: one polyline, holding only the second
		// route's two endpoints, in the route colour and 4 pixels wide.
		proxy.drawRoute(args("fromLatitude", 46.0, "fromLongitude", 8.0, "toLatitude", 46.5, "toLongitude", 8.5));
		idle();

		assertEquals(1, map.getPolylines().size());
		Polyline route = map.getPolylines().get(0);
		assertEquals(Arrays.asList(new LatLng(46, 8), new LatLng(46.5, 8.5)), route.getPoints());
		assertEquals(FSMapView.ROUTE_STROKE_COLOR, route.getColor());
		assertEquals(4f, route.getWidth(), 0);
	}

	/**
	 * Clears got and starts the search, then tries up to 500 rounds of idle plus a 10 ms sleep,
	 * about 5 seconds in all, until a callback arrives. Exactly one event must have come.
	 */
	private HashMap search(HashMap<String, Object> args) throws InterruptedException
	{
		got.clear();
		proxy.searchAddress(args);
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(1, got.size());
		return got.get(0);
	}

	@Test
	public void searchAddressCallsBackWithTheFirstMatchOrAnEmptyEvent() throws InterruptedException
	{
		show();
		Address first = new Address(Locale.ITALY);
		first.setLocality("Torino");
		first.setAddressLine(0, "Via Roma 1");
		first.setAddressLine(1, "10121 Torino");
		first.setLatitude(45.07);
		first.setLongitude(7.68);
		// Two matches are stored; only the first is expected in the event.
		DeviceGeocoder.places.put("via roma 1", Arrays.asList(first, new Address(Locale.ITALY)));

		HashMap found = search(args("address", "via roma 1", "onSearchAddressEnd", callback));
		assertEquals("Torino", found.get("name"));
		// Each address line is followed by a newline, so the two lines give "Via Roma 1\n10121
		// Torino\n".
		assertEquals("Via Roma 1\n10121 Torino\n", found.get("address"));
		assertEquals(45.07, found.get("latitude"));
		assertEquals(7.68, found.get("longitude"));
		assertEquals(0.0, found.get("latitudeDelta"));
		assertEquals(0.0, found.get("longitudeDelta"));

		// An unknown name and a call with no address are both expected to give one empty event.
		assertTrue(search(args("address", "nowhere", "onSearchAddressEnd", callback)).isEmpty());
		assertTrue(search(args("onSearchAddressEnd", callback)).isEmpty());
	}

	@Test
	public void tappingAFlagMarkerCallsOnTappedWithItsId()
	{
		show();
		proxy.setUserLocation(args("latitude", 45.0, "longitude", 7.0));
		proxy.createPrivateFlag(args("latitude", 45.1, "longitude", 7.1, "radius", 100, "flagId", 7));
		idle();
		proxy.setFlagEventListeners(args("onTapped", callback));

		// Index 0 is the user location marker, so clicking it fires nothing; the flag at index 1
		// reports its id as the long 7.
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
		assertTrue(got.isEmpty());
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(1));
		assertEquals(1, got.size());
		assertEquals(7L, got.get(0).get("flagId"));
	}

	@Test
	public void toImageCallsBackWithASnapshotOfTheMap()
	{
		show();
		proxy.toImage(args("getSnapshotEnded", callback));
		idle();

		assertEquals(1, got.size());
		TiBlob blob = (TiBlob) got.get(0).get("snapshot");
		// The snapshot is expected to match the view's size in pixels.
		assertEquals(view.getWidth(), blob.getImage().getWidth());
		assertEquals(view.getHeight(), blob.getImage().getHeight());
	}

	@Test
	public void playServicesStatusIsTheDevices()
	{
		MapmoduleandroidModule module = new MapmoduleandroidModule();
		// With no Play services package installed, the module is expected to report
		// SERVICE_MISSING.
		assertEquals(ConnectionResult.SERVICE_MISSING, module.isGooglePlayServicesAvailable());

		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new android.content.pm.ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		// Installing an enabled com.google.android.gms package through the shadow package manager
		// should turn the answer into SUCCESS.
		shadowOf(activity.getPackageManager()).installPackage(gms);
		assertEquals(ConnectionResult.SUCCESS, module.isGooglePlayServicesAvailable());
	}
}
