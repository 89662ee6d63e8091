/*
 * Tests the push notification module: registering with GCM and the notification hub under tags,
 * and delivering GCM messages either to the script's notification listeners or as posted
 * notifications. It also covers kept messages, the cached log, taps on a notification,
 * unregistering, and the module template's example pieces. openApp starts the app, clears the
 * services it queued and also creates a geotrigger module. Helpers play the platform's part:
 * push() sends a GCM receive broadcast, android() runs whatever services are queued, run() drives
 * one service by hand, and on() collects the events of one name.
 */
package com.brinomex.azurepush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import alvevex.android.GeoRun;

import com.azure.gcm.GCMBaseIntentService;
import com.microsoft.windowsazure.mobileservices.notifications.MobileServicePush;
import com.microsoft.windowsazure.mobileservices.notifications.Registration;
import com.tornelix.flagspree.FlagspreeActivity;
import com.tornelix.flagspree.FlagspreeApplication;
import com.tornelix.flagspree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AzurePushTest
{
	/**
	 * Component name in package/.Class form, passed as activityName so a tap on a notification
	 * opens the app's activity.
	 */
	private static final String ACTIVITY = "com.tornelix.flagspree/.FlagspreeActivity";
	private FlagspreeApplication app;
	private AzurePushNotificationsModule module;
	private ShadowNotificationManager notifications;

	@Before
	public void openApp()
	{
		app = (FlagspreeApplication) RuntimeEnvironment.getApplication();
		GeoRun.openApp();
		// Drops the services started while opening the app, so android() waits only for those the
		// test itself causes.
		shadowOf(app).clearStartedServices();
		module = new AzurePushNotificationsModule();
		GeoRun.module("status"); // the script creates the geotrigger module too, whose GCM service hears the same broadcasts
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The listener is added at once, so on() must be called before the action whose events are
	 * wanted.
	 */
	private List<HashMap> on(String event)
	{
		List<HashMap> got = new ArrayList<HashMap>();
		module.addEventListener(event, (thisObj, data) -> got.add(data));
		return got;
	}

	/**
	 * Passes a fixed key, project number and icon resource id (as a string), then runs the queued
	 * services so the registration is done when this returns "success" or "failed".
	 */
	private String register(Object appUrl, Object tags)
	{
		KrollDict args = new KrollDict();
		args.put("appUrl", appUrl);
		args.put("appKey", "key123");
		args.put("activityName", ACTIVITY);
		args.put("androidProjectNbr", "123456789012");
		args.put("appIcon", String.valueOf(R.drawable.appicon));
		args.put("tags", tags);
		String result = module.registerForPush(args);
		android();
		return result;
	}

	/** Plays Android: delivers the broadcasts sent and runs the services they start, through GeoRun. */
	private void android()
	{
		// Ends once no started service is left queued.
		GeoRun.until(() -> shadowOf(app).peekNextStartedService() == null);
	}

	private void run(Class<? extends Service> service, Intent intent)
	{
		// Creates the service with the intent, starts it and idles every looper so posted work
		// runs, then destroys it.
		ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create();
		controller.get().onStartCommand(intent, 0, 1);
		for (Looper l : ShadowLooper.getAllLoopers()) {
			shadowOf(l).idle();
		}
		controller.destroy();
	}

	/** Plays GCM: a message with these extras arrives as its broadcast to the app. */
	private void push(String... extras)
	{
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE).addCategory(app.getPackageName());
		// Extras come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		android();
	}

	private static HashMap<String, Object> map(Object... kv)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			// Keys must be Strings, and as in push() an odd count throws on the last key.
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void logsAndErrorsAreKeptNewestFirstAndReplayedToListeners()
	{
		// 100 lines make more than the cache holds, so the oldest must be dropped.
		for (int i = 0; i < 100; i++) {
			AzurePushNotificationsModule.log("Area", "line " + i);
		}
		KrollDict bad = new KrollDict();
		// With this icon and no appUrl, registerForPush fails and logs an error before any
		// listener exists.
		bad.put("appIcon", "appicon.png");
		assertEquals("failed", module.registerForPush(bad));
		List<HashMap> trace = on("trace"), errors = on("error");

		// initialize replays the cache as the AZURECACHEDLOG trace at index 1: the error first,
		// then lines newest first, cut to 1024 characters, followed by a DONE event.
		assertEquals("hello world", module.initialize());
		String kept = (String) trace.get(1).get("value");
		assertEquals("AZURECACHEDLOG", trace.get(1).get("name"));
		assertEquals(1024, kept.length());
		assertTrue(kept.startsWith("ERROR! Initialize - bad URL=java.lang.NumberFormatException"));
		assertTrue(kept.contains("\nArea=line 99\nArea=line 98\n"));
		assertFalse(kept.contains("line 0\n"));
		assertEquals(map("name", "AZURECACHEDLOG", "value", "DONE"), trace.get(2));

		// while running, errors go straight to the listener with their code
		assertEquals("failed", module.registerForPush(bad));
		// Errors fired at once carry code 201 and the area as their name.
		assertEquals(201, errors.get(0).get("errorCode"));
		assertEquals("Initialize - bad URL", errors.get(0).get("name"));
	}

	@Test
	public void keptMessageIsFiredOnceListenedAndDroppedInBackground()
	{
		register("https://flagspree.azure-mobile.net/", null);
		module.initialize();
		// No listener yet, so the message is kept rather than posted; the data. prefix is stripped
		// from its keys.
		push("data.title", "Sale", "message", "50% off");
		assertTrue(notifications.getAllNotifications().isEmpty());

		List<HashMap> got = new ArrayList<HashMap>();
		KrollFunction listener = (thisObj, data) -> got.add(data);
		module.addEventListener("notification", listener);
		// Coming to the foreground with a listener fires the kept message; the second call fires
		// nothing more.
		module.setAppInForeground(true);
		module.setAppInForeground(true);
		assertEquals(Arrays.asList(map("title", "Sale", "message", "50% off")), got);

		module.removeEventListener("notification", listener);
		// With no listener and the app going to the background, this message is not kept, so the
		// later foreground fires nothing new.
		push("message", "dropped");
		module.setAppInForeground(false);
		module.addEventListener("notification", listener);
		module.setAppInForeground(true);
		assertEquals(1, got.size());
	}

	@Test
	public void registerForPushRegistersWithGcmAndAzureUnderTheTags()
	{
		List<HashMap> states = on("state");
		// Tags given as an array become the hub registration's tags, in order.
		assertEquals("success", register("https://flagspree.azure-mobile.net/", new Object[] {"user42", "es"}));

		Registration hub = last();
		assertEquals(Arrays.asList("user42", "es"), Arrays.asList(hub.getTags()));
		assertTrue(hub.getPNSHandle().length() > 0);
		// The registered state event carries the hub registration id as its data.
		assertEquals(Arrays.asList(map("state", "registered", "data", hub.getRegistrationId())), states);
		assertEquals("https://flagspree.azure-mobile.net/", AzurePushNotificationsModule.GetString("AZURE_APPURL"));
		assertEquals("key123", AzurePushNotificationsModule.GetString("AZURE_APPKEY"));
		// A successful registration stores the URL, the key and GCM_ACTIVE set to 1.
		assertEquals(1, AzurePushNotificationsModule.GetInt("GCM_ACTIVE"));
	}

	private static Registration last()
	{
		// Throws when nothing has been registered yet.
		List<Registration> all = MobileServicePush.getRegistrations();
		return all.get(all.size() - 1);
	}

	@Test
	public void registrationTakesDefaultTagsAndReportsABadUrl()
	{
		module.initialize();
		List<HashMap> states = on("state"), errors = on("error");
		register("https://flagspree.azure-mobile.net/", null);
		// With no tags given, the registration uses "test" and the device id.
		assertEquals(Arrays.asList("test", "MyTestDeviceId"), Arrays.asList(last().getTags()));

		Registration before = last();
		// A bad URL still returns "success", but no new registration is made, an Error state with
		// empty data fires and error 190 is reported.
		assertEquals("success", register("not a url", null));
		assertSame(before, last());
		assertEquals(map("state", "Error", "data", ""), states.get(1));
		assertEquals(190, errors.get(0).get("errorCode"));
	}

	@Test
	public void messageReachesScriptOrIsPostedAsNotification()
	{
		register("https://flagspree.azure-mobile.net/", null);
		module.initialize();
		List<HashMap> got = on("notification");
		push("data.title", "Sale", "message", "50% off", "data.shop", "7");
		// In the foreground with a listener, the data goes to the script with prefixes stripped
		// and nothing is posted.
		assertEquals(Arrays.asList(map("title", "Sale", "message", "50% off", "shop", "7")), got);
		assertTrue(notifications.getAllNotifications().isEmpty());

		// In the background the message is posted as notification 1 with its title, text and the
		// app icon, and sound default with vibrate true sets both default bits.
		module.setAppInForeground(false);
		push("data.title", "Sale", "message", "50% off", "sound", "default", "vibrate", "true");
		Notification n = notifications.getNotification(1);
		assertEquals("Sale", shadowOf(n).getContentTitle());
		assertEquals("50% off", shadowOf(n).getContentText());
		assertEquals(R.drawable.appicon, n.icon);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
			n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		// The background message did not reach the listener.
		assertEquals(1, got.size());
	}

	@Test
	public void notificationIdsRotateAndTextlessMessagesStaySilent()
	{
		register("https://flagspree.azure-mobile.net/", null);
		// Ids alternate between 1 and 2: one gets 1 and two gets 2, the message with no message
		// extra posts nothing, and four takes id 1 again, replacing one.
		push("message", "one", "sound", "chime");
		push("message", "two");
		push("title", "no text");
		push("message", "four");
		assertEquals(2, notifications.size());
		assertEquals("four", shadowOf(notifications.getNotification(1)).getContentText());
		assertEquals("two", shadowOf(notifications.getNotification(2)).getContentText());
		// "two" had no sound or vibrate extra, so neither default bit is set.
		assertEquals(0, notifications.getNotification(2).defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// five takes id 2, and the sound name chime becomes a raw resource URI in the app's
		// package.
		push("message", "five", "sound", "chime");
		Notification n = notifications.getNotification(2);
		assertEquals(Uri.parse("android.resource://com.tornelix.flagspree/raw/chime"), n.sound);
	}

	@Test
	public void tappedNotificationOpensTheActivityAndIsReturnedOnce()
	{
		register("https://flagspree.azure-mobile.net/", null);
		push("title", "Sale", "message", "50% off");
		// The notification's tap intent is run through NotificationService by hand.
		Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
		run(NotificationService.class, tap);

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FlagspreeActivity.class.getName(), opened.getComponent().getClassName());
		// The tapped message is returned once, with appLaunchedByNotificationClick set to "true";
		// a second read gives null.
		assertEquals(map("title", "Sale", "message", "50% off", "appLaunchedByNotificationClick", "true"),
			module.GetNotificationClicked());
		assertNull(module.GetNotificationClicked());
	}

	@Test
	public void unregisterIgnoresMessagesAndCancelsNotifications()
	{
		List<HashMap> states = on("state");
		register("https://flagspree.azure-mobile.net/", null);
		push("message", "shown");
		// unregister cancels posted notifications at once; the unregistered state arrives only
		// after the queued services run.
		assertEquals("success", module.unregister(new KrollDict()));
		assertTrue(notifications.getAllNotifications().isEmpty());
		android();
		assertEquals(map("state", "unregistered", "data", ""), states.get(1));

		// After unregistering, a message posts nothing.
		push("message", "ignored");
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void templatePieces()
	{
		// Exercises the template's example property, method and proxy.
		assertEquals("Hello World", module.getExampleProp());
		module.example("x");
		ExampleProxy proxy = new ExampleProxy();
		KrollDict options = new KrollDict();
		options.put("layout", "horizontal");
		options.put("message", "hi");
		proxy.handleCreationDict(options);
		proxy.printMessage("hello");
		proxy.setMessage("changed");
		assertEquals("Hello World from my module", proxy.getMessage());

		TiCompositeLayout layout = (TiCompositeLayout) proxy.getOrCreateView().getNativeView();
		assertTrue(proxy.getOrCreateView().getLayoutParams().autoFillsWidth);
		for (int i = 0; i < 2; i++) {
			View child = new View(app);
			child.setLayoutParams(new android.view.ViewGroup.LayoutParams(40, 30));
			layout.addView(child);
		}
		layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// With a horizontal layout in a 200 by 100 box, the second 40 by 30 child sits to the
		// right of the first, at left 40 and top 0.
		layout.layout(0, 0, 200, 100);
		assertEquals(40, layout.getChildAt(1).getLeft());
		assertEquals(0, layout.getChildAt(1).getTop());
	}
}
