/*
 * Drives a device boot and the push registration path against a stub Geotrigger server, using a
 * module whose status and error events GeoRun records. boot sends ACTION_BOOT_COMPLETED and idles
 * only the main looper, so any services it starts stay recorded until GeoRun.until plays them.
 * tearDown stops the server after each test.
 */
package alvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinomex.azurepush.AzurePushNotificationsModule;
import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.stub.GeotriggerServer;
import com.google.android.gcm.GCMBaseIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.appcelerator.kroll.KrollDict;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GetServiceLogs and RebootReceiver on boot; alvevex.android.GCMIntentService through GCM's
 *  broadcasts, beside the push module. */
@RunWith(RobolectricTestRunner.class)
public class GeoBootTest
{
	private Application app;
	private AlvevexModule module;

	@Before
	public void setUp()
	{
		GeoRun.openApp();
		app = RuntimeEnvironment.getApplication();
		module = GeoRun.module("status", "error");
	}

	@After
	public void tearDown()
	{
		GeotriggerServer.stop();
	}

	private void boot()
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRestartsBothServicesWithTheStoredValues() throws Exception
	{
		GeotriggerServer server = GeoRun.server();
		BrinomexBaseModule.SetString("GEO_CLIENTID", GeoRun.CLIENT_ID);
		BrinomexBaseModule.SetString("GEO_PROJNBR", GeoRun.PROJECT_NBR);
		BrinomexBaseModule.SetString("GEO_TRACKINGTYPE", "fine");
		boot();
		// until keeps playing started services and idling loopers, and fails after 10 s, so this
		// waits for the stored tracking profile to take effect.
		GeoRun.until(() -> "fine".equals(GeotriggerService.getTrackingProfile(app)));
		// The server saw the stored client id for this device, and the stored project number
		// becomes the sender id.
		assertEquals(GeoRun.CLIENT_ID, server.device(GeotriggerService.getDeviceId(app)).getString("clientId"));
		assertEquals(GeoRun.PROJECT_NBR, GeotriggerSharedPreferences.getSenderId(app));
		String logs = (String) module.GetServiceLogs().get("logs");
		assertTrue(logs.contains("Service started at "));
		assertTrue(logs.contains("Service created at "));

		// Destroyed, the service leaves no task on the shared timer.
		GeoRun.service(AlwaysAliveService.class).onDestroy();
		Field timer = AlwaysAliveService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// Timer.purge counts the cancelled tasks it removes from the queue, so 1 shows that
		// exactly one cancelled task was still queued after onDestroy.
		assertEquals(1, ((Timer) timer.get(null)).purge());
	}

	@Test
	public void bootStartsOnlyAlwaysAliveServiceUnlessAllThreeAreStored()
	{
		BrinomexBaseModule.SetString("GEO_CLIENTID", GeoRun.CLIENT_ID);
		BrinomexBaseModule.SetString("GEO_PROJNBR", GeoRun.PROJECT_NBR);
		// A blank tracking type counts as not stored, so boot starts AlwaysAliveService alone.
		BrinomexBaseModule.SetString("GEO_TRACKINGTYPE", " ");
		boot();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlwaysAliveService.class.getName(), started.getComponent().getClassName());
		// boot does not play services, so the recorded start intents are read directly, and no
		// second one is expected.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void gcmServiceReportsUnregisteredAndErrorsWithCode150()
	{
		// In the foreground, events go straight to the listeners instead of being kept.
		module.setAppInForeground(true);
		AzurePushNotificationsModule push = new AzurePushNotificationsModule();
		List<HashMap> states = new ArrayList<>();
		push.addEventListener("state", (thisObj, data) -> states.add(data));
		KrollDict args = new KrollDict();
		args.put("appUrl", "https://flagspree.azure-mobile.net/");
		args.put("appIcon", "0");
		// An empty project number, which the test expects to surface as the first error,
		// INVALID_SENDER.
		args.put("androidProjectNbr", "");
		push.registerForPush(args);
		// The package name as category addresses the broadcast to this app, as GCM's own
		// registration broadcasts do.
		app.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).addCategory(app.getPackageName())
			.putExtra(GCMBaseIntentService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
		GeoRun.until(() -> GeoRun.got("error").size() == 2);
		push.unregister(new KrollDict());
		GeoRun.until(() -> !GeoRun.got("status").isEmpty());
		assertEquals("unregistered", GeoRun.got("status").get(0).get("status"));
		// Every error event carries code 150: first the one for the empty sender, then the one
		// from the registration broadcast.
		for (HashMap error : GeoRun.got("error")) {
			assertEquals(150, error.get("errorCode"));
		}
		assertEquals("INVALID_SENDER", GeoRun.got("error").get(0).get("value"));
		assertEquals("SERVICE_NOT_AVAILABLE", GeoRun.got("error").get(1).get("value"));
		assertEquals("Error", states.get(0).get("state"));
	}
}
