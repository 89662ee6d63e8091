/*
 * Exercises tracking in the geotrigger service once the module has started it. The tests cover
 * which location providers have listeners under each profile, geofences built from the server's
 * adaptive answers, upload retries without a network, access token refresh, and pausing on low
 * battery. Fixes are injected with fix() and simulated time is moved with advance(). Results are
 * read from listener counts on the location manager shadow, the fences kept by GeofencingApi, the
 * server's fixes and requests, and trace counts. Each test starts from GeoRun.ready() and stops
 * the server afterwards.
 */
package alvevex.android;

import static alvevex.android.GeoRun.advance;
import static alvevex.android.GeoRun.app;
import static alvevex.android.GeoRun.fix;
import static alvevex.android.GeoRun.fixAt;
import static alvevex.android.GeoRun.locations;
import static alvevex.android.GeoRun.module;
import static alvevex.android.GeoRun.server;
import static alvevex.android.GeoRun.traced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.tracking.Tracker;
import com.esri.android.geotrigger.stub.GeotriggerServer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tracking in GeotriggerService, started from the module as the script starts it. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingTest
{
	@Before
	public void setUp() throws Exception
	{
		GeoRun.ready();
	}

	@After
	public void tearDown()
	{
		GeotriggerServer.stop();
	}

	private static int listeners(String provider)
	{
		// Number of location update listeners registered on the given provider.
		return shadowOf(locations()).getLocationUpdateListeners(provider).size();
	}

	private static TreeSet<String> fences()
	{
		// A TreeSet keeps the ids sorted, so its string form can be compared with a fixed list
		// whatever order the fences were added in.
		TreeSet<String> ids = new TreeSet<>();
		for (Geofence fence : GeofencingApi.getKeptFences(app).keySet()) {
			ids.add(fence.getRequestId());
		}
		return ids;
	}

	/** The intent the kept fence of that id sends. */
	private static PendingIntent fenceIntent(String id)
	{
		// get() throws NoSuchElementException when no kept fence has that id.
		return GeofencingApi.getKeptFences(app).entrySet().stream()
			.filter(e -> e.getKey().getRequestId().equals(id)).findFirst().get().getValue();
	}

	/** Three high-accuracy fixes end an adaptive burst, which uploads them. */
	private static void burst(double latitude) throws Exception
	{
		for (int i = 0; i < 3; i++) {
			fix(latitude, 4);
			// Each fix is followed by 8 s, so three fixes span 24 s of simulated time.
			advance(8);
		}
	}

	@Test
	public void profilesFineRoughAndOff() throws Exception
	{
		// Under adaptive, at first only the passive provider is listened to.
		assertEquals(1, listeners(LocationManager.PASSIVE_PROVIDER));
		module.setTrackingType("fine");
		// The trace names the old and the new profile of the change.
		GeoRun.until(() -> traced("adaptive --> fine") == 1);
		assertEquals(1, listeners(LocationManager.GPS_PROVIDER));
		assertEquals(0, listeners(LocationManager.PASSIVE_PROVIDER));
		fix(52, 4);
		// Right after the fix it has not been uploaded; 8 s later under fine it has.
		assertFalse(fixAt(52, "fine"));
		advance(8);
		GeoRun.until(() -> fixAt(52, "fine"));

		// rough: no continuous updates, but an on-demand fix (the last one, still fresh) at once
		module.setTrackingType("rough");
		GeoRun.until(() -> fixAt(52, "rough"));
		// Rough leaves no GPS listener.
		assertEquals(0, listeners(LocationManager.GPS_PROVIDER));

		module.setTrackingType("off");
		GeoRun.until(() -> traced("rough --> off") == 1);
		// Under off, a new fix followed by 10 s fires no location event.
		int seen = GeoRun.got("location").size();
		fix(52.1, 4);
		advance(10);
		assertEquals(seen, GeoRun.got("location").size());
		assertEquals("off", GeotriggerService.getTrackingProfile(app));
	}

	/** The answer's hop and nearby regions become fences; a later answer without the regions removes
	 *  theirs and replaces the hop. */
	@Test
	public void adaptiveAnswersBecomeGeofences() throws Exception
	{
		KrollDict park = GeoRun.point(52, 4);
		park.put("distance", 200.0);
		park.put("triggerName", "park");
		park.put("triggerOwner", "ann");
		module.addGeoLocation(park);
		// Two triggers are needed on the server before the burst, so that its answer includes
		// them.
		GeoRun.until(() -> server.triggers().size() == 2);

		burst(52.001);
		// Four fences are created: fallback, hop, and the trigger's enter and leave.
		GeoRun.until(() -> traced("onGeofenceCreation") == 4);
		assertEquals("[fallback_fence, hop_fence, park-enter, park-leave]", fences().toString());

		// The device leaves the hop fence: it sends the fence's intent, and a new burst follows.
		fenceIntent("hop_fence").send();
		// Lets the work started by the fence intent run before the next burst.
		GeoRun.until(() -> true);
		burst(53);
		GeoRun.until(() -> traced("onGeofenceRemoved") == 2);
		// After the second answer only the new hop fence remains.
		assertEquals("[hop_fence]", fences().toString());
		assertTrue(fixAt(53, "adaptive"));
	}

	/** A first answer with a hop and no nearby regions still sets up the hop fence's intent. */
	@Test
	public void hopWithoutNearbyRegionsGetsAFenceWithItsIntent() throws Exception
	{
		// mTracker is private, so reflection reaches the service's Tracker to hand it an answer
		// without an upload.
		Field tracker = GeotriggerService.class.getDeclaredField("mTracker");
		tracker.setAccessible(true);
		((Tracker) tracker.get(GeoRun.service(GeotriggerService.class))).setAdaptiveInterval(
			new JSONObject("{\"hop\":{\"region\":{\"latitude\":52,\"longitude\":4,\"distance\":300}}}"));
		GeoRun.until(() -> fences().contains("hop_fence"));
		assertNotNull(fenceIntent("hop_fence"));
	}

	/** A failed upload is retried with backoff until it goes through; when the retries run out the
	 *  failure is reported and the fixes stay queued. */
	@Test
	public void failedUploadsAreRetried() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the upload cannot go out; the real network info is kept to
		// restore it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		module.getLocation();
		GeoRun.until(() -> true);
		fix(52, 4);
		advance(1);
		// One second after the fix nothing has reached the server.
		assertTrue(server.fixes().isEmpty());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, a retry within the next 2 s uploads the fix.
		advance(2);
		GeoRun.until(() -> fixAt(52, "adaptive"));

		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The network goes away again and two more fixes queue, 8 s apart.
		advance(8);
		fix(52.2, 4);
		advance(8);
		fix(52.3, 4);
		advance(20);
		// No failure is reported within 20 s of the last fix, but one is within 40 s; by then the
		// 52.3 fix still has not reached the server.
		assertEquals(0, traced("onLocationUploadFail"));
		advance(20);
		assertEquals(1, traced("onLocationUploadFail"));
		assertFalse(fixAt(52.3, "adaptive"));
	}

	@Test
	public void expiredTokenIsRefreshedAndTheUploadRepeated() throws Exception
	{
		String token = GeotriggerSharedPreferences.getAccessToken(app);
		// Expired tokens make the first upload fail with status 498.
		server.expireAccessTokens();
		module.getLocation();
		GeoRun.until(() -> true);
		fix(52, 4);
		GeoRun.until(() -> fixAt(52, "adaptive"));

		List<String> requests = server.requests();
		// The last three requests are the rejected upload, a token refresh and the repeated
		// upload.
		assertEquals("[geotrigger/location/update 498, sharing/oauth2/token 200, geotrigger/location/update 200]",
			requests.subList(requests.size() - 3, requests.size()).toString());
		// The refreshed token replaces the stored one.
		assertNotEquals(token, GeotriggerSharedPreferences.getAccessToken(app));
	}

	@Test
	public void lowBatteryPausesTrackingAndStopHaltsIt() throws Exception
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// Low battery removes both the passive and the GPS listeners but leaves the profile as
		// adaptive.
		GeoRun.until(() -> listeners(LocationManager.PASSIVE_PROVIDER) == 0);
		assertEquals(0, listeners(LocationManager.GPS_PROVIDER));
		assertEquals("adaptive", GeotriggerService.getTrackingProfile(app));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		// Battery okay restores one listener on each provider.
		GeoRun.until(() -> listeners(LocationManager.PASSIVE_PROVIDER) == 1);
		assertEquals(1, listeners(LocationManager.GPS_PROVIDER));

		GeotriggerService.stop(app);
		// Stopping switches the profile to off and the service stops itself.
		GeoRun.until(() -> traced("adaptive --> off") == 1);
		GeotriggerService service = GeoRun.service(GeotriggerService.class);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The test calls onDestroy itself, then checks that no listener and no alarm remain.
		service.onDestroy();
		assertEquals(0, listeners(LocationManager.GPS_PROVIDER) + listeners(LocationManager.PASSIVE_PROVIDER));
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
