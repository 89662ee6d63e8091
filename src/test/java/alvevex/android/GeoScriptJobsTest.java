/*
 * Drives the geotrigger module through the calls a script makes: getLocation, getDistanceTo,
 * addGeoLocation, testNotification and the push path. Each test checks what reaches the server
 * object and what shows in the notification and toast shadows. Every test starts from
 * GeoRun.ready() and stops the server in tearDown, so triggers, devices and requests recorded in
 * one test do not show up in the next. Fixes are injected with fix(), and each test then waits on
 * GeoRun.until for one of three results: a server record, an event list from GeoRun.got, or a
 * trace count.
 */
package alvevex.android;

import static alvevex.android.GeoRun.app;
import static alvevex.android.GeoRun.fix;
import static alvevex.android.GeoRun.fixAt;
import static alvevex.android.GeoRun.module;
import static alvevex.android.GeoRun.point;
import static alvevex.android.GeoRun.server;
import static alvevex.android.GeoRun.traced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.MessageReceiver;
import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.stub.GeotriggerServer;
import com.tornelix.flagspree.R;

import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The geotrigger module's location, trigger, notification and push calls, from the script's call to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GeoScriptJobsTest
{
	/**
	 * The statically imported app, module and server that the tests use are read after this runs.
	 */
	@Before
	public void setUp() throws Exception
	{
		GeoRun.ready();
	}

	@After
	public void tearDown()
	{
		// Stopping the server clears what it recorded, so request, trigger and notification lists
		// start empty in the next test.
		GeotriggerServer.stop();
	}

	@Test
	public void getLocationFiresLocationGivesDistanceAndUploadsTheFix() throws Exception
	{
		// With no fix yet, getDistanceTo returns exactly -1 (the delta is 0).
		assertEquals(-1, module.getDistanceTo(point(52.01, 4)), 0);
		module.getLocation();
		// Lets the work queued by getLocation run once before the fix is injected.
		GeoRun.until(() -> true);
		fix(52, 4);
		// fixAt(52, "adaptive") holds once the server has a fix at latitude 52 under the adaptive
		// profile, so the location event and the upload have both happened before the checks
		// below.
		GeoRun.until(() -> fixAt(52, "adaptive"));

		HashMap location = GeoRun.got("location").get(0);
		assertEquals(52.0, location.get("latitude"));
		assertEquals(4.0, location.get("longitude"));
		// Accuracy comes back as a boxed Float, so the expected value must be 10f; assertEquals
		// with 10.0 or 10 would compare unequal types and fail.
		assertEquals(10f, location.get("accuracy"));
		assertTrue(location.get("time") instanceof Long);
		// 0.01 degree of latitude is about 1112 m (111.2 km per degree); the delta of 2 m allows
		// for the earth model the distance uses.
		assertEquals(1112, module.getDistanceTo(point(52.01, 4)), 2);
		// The server records each request as "path status", so this checks that the upload got a
		// 200.
		assertTrue(server.requests().contains("geotrigger/location/update 200"));
	}

	@Test
	public void addGeoLocationCreatesEnterAndLeaveTriggers() throws Exception
	{
		KrollDict args = point(52, 4);
		args.put("distance", 250.0);
		args.put("triggerName", "park");
		args.put("triggerOwner", "ann");
		module.addGeoLocation(args);
		// One addGeoLocation call yields two triggers on the server, one for entering and one for
		// leaving.
		GeoRun.until(() -> server.triggers().size() == 2);

		for (JSONObject trigger : server.triggers()) {
			// The ids are the trigger name with -enter or -leave, and the loop accepts them in
			// either order.
			boolean enter = trigger.getString("triggerId").equals("park-enter");
			assertTrue(enter || trigger.getString("triggerId").equals("park-leave"));
			// Tags are the fixed test tag followed by the owner given in triggerOwner.
			assertEquals("[\"test\",\"ann\"]", trigger.getJSONArray("tags").toString());
			JSONObject condition = trigger.getJSONObject("condition");
			assertEquals(enter ? "enter" : "leave", condition.getString("direction"));
			assertEquals(250, condition.getJSONObject("geo").getDouble("distance"), 0);
			// The notification text names the trigger and differs by direction.
			assertEquals(enter ? "you just entered park" : "you just left park",
				trigger.getJSONObject("action").getJSONObject("notification").getString("text"));
		}
	}

	@Test
	public void testNotificationSendsDeviceNotify() throws Exception
	{
		module.testNotification();
		GeoRun.until(() -> server.notifications().size() == 1);

		JSONObject sent = server.notifications().get(0);
		assertEquals("Push notifications are working!", sent.getString("text"));
		assertEquals("http://developers.arcgis.com", sent.getString("url"));
		// The notify goes to this device, under the id the module reports in getDeviceInfo.
		assertEquals(module.getDeviceInfo().get("deviceId"), sent.getString("deviceId"));
	}

	/** The push token reaches portalette; a GCM message reaches MyGeotriggerReceiver's toast, and a
	 *  notification only once push notification handling is enabled again. */
	@Test
	public void pushTokenReachesPortaletteAndMessagesReachTheApp() throws Exception
	{
		// Push registration runs during setup, and the test waits until onPushTokenRegister has
		// been traced once.
		GeoRun.until(() -> traced("onPushTokenRegister") == 1);
		String deviceId = (String) module.getDeviceInfo().get("deviceId");
		// The token kept in shared preferences is the one stored on the server as the device's
		// gcmRegistrationId.
		assertEquals(GeotriggerSharedPreferences.getPushToken(app),
			server.device(deviceId).getString("gcmRegistrationId"));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Push notification handling is still off here, so the message gives only a toast and
		// posts no notification.
		app.sendBroadcast(gcm("Meet at the park"));
		GeoRun.until(() -> true);
		assertEquals("Push Message Received: Meet at the park", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// With handling on, a drawable named as the icon and vibration enabled, the next message
		// also posts a notification.
		GeotriggerService.setPushNotificationHandlingEnabled(app, true);
		GeotriggerService.setPushIcon(app, "flag_blue");
		GeotriggerService.setVibrationEnabled(app, true);
		app.sendBroadcast(gcm("Game over").putExtra("url", "http://127.0.0.1/game"));
		GeoRun.until(() -> true);
		assertEquals("Push Message Received: Game over", ShadowToast.getTextOfLatestToast());
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Game over", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.flag_blue, notification.getSmallIcon().getResId());
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
		// The url extra becomes the data of the intent that a tap on the notification sends.
		assertEquals("http://127.0.0.1/game", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		// A message with title and message extras but no text extra leaves the count of posted
		// notifications at one and fires no error event.
		app.sendBroadcast(new Intent(MessageReceiver.ACTION_GCM_RECEIVE).addCategory(app.getPackageName())
			.putExtra("title", "Sale").putExtra("message", "50% off"));
		GeoRun.until(() -> true);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertTrue(GeoRun.got("error").isEmpty());
	}

	/**
	 * Builds a GCM receive broadcast with the app's package as its category and the message in the
	 * text extra.
	 */
	private Intent gcm(String text)
	{
		return new Intent(MessageReceiver.ACTION_GCM_RECEIVE).addCategory(app.getPackageName())
			.putExtra("text", text);
	}
}
