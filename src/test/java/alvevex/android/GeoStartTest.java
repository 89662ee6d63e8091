/*
 * Tests how the module starts the geotrigger service: Initialize with and without Google Play
 * services and location providers, the tags and settings it stores, setTrackingType switching the
 * service's profile, and the trust manager rejecting a self-signed certificate. setUp opens the
 * activity, takes the server and builds a module that listens for status, error and trace events.
 * ready() installs Play services, initializes with two tags and fails the test unless the first
 * status is ready. Tests that need providers switch them with GeoRun.providers before
 * initializing, and the map Initialize returns carries a warning and a settings action when a
 * provider is off.
 */
package alvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.internal.util.GeotriggerTrustManager;
import com.esri.android.geotrigger.stub.GeotriggerServer;
import com.tornelix.flagspree.FlagspreeActivity;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Initialize with its branches, and setTrackingType. */
@RunWith(RobolectricTestRunner.class)
public class GeoStartTest
{
	/**
	 * Set afresh in setUp for each test; server is taken from GeoRun after the activity opens.
	 */
	private FlagspreeActivity activity;
	private GeotriggerServer server;
	private AlvevexModule module;

	@Before
	public void setUp() throws Exception
	{
		activity = GeoRun.openApp();
		server = GeoRun.server();
		// The tests read these three events back through GeoRun.got.
		module = GeoRun.module("status", "error", "trace");
	}

	@After
	public void tearDown()
	{
		GeotriggerServer.stop();
	}

	/**
	 * Returns Initialize's result map, which is empty when both providers are on and holds warning
	 * and settings keys when one is off.
	 */
	private HashMap ready()
	{
		GeoRun.playServices();
		// The second tag has a non-ASCII letter and must come back unchanged in the device's tags.
		HashMap result = GeoRun.initialize(module, "flagspree", "café");
		GeoRun.until(() -> !GeoRun.got("status").isEmpty());
		assertEquals("ready", GeoRun.got("status").get(0).get("status"));
		return result;
	}

	@Test
	public void initializeRegistersTheTaggedDeviceAndReportsReady() throws Exception
	{
		GeoRun.providers(true, true);
		// Both providers are on, so Initialize returns an empty map.
		assertTrue(ready().isEmpty());
		String deviceId = (String) GeoRun.got("status").get(0).get("deviceId");
		GeoRun.until(() -> server.requests().contains("geotrigger/device/update 200"));
		JSONArray tags = server.device(deviceId).getJSONArray("tags");
		// The tags are the device's own tag (device: plus its id), then the two given tags, in
		// that order.
		assertEquals("[\"device:" + deviceId + "\",\"flagspree\",\"café\"]", tags.toString());
		assertEquals(deviceId, module.getDeviceInfo().get("deviceId"));
		// Initialize stores the client id, project number and tracking type, which are read back
		// through GetString.
		assertEquals(GeoRun.CLIENT_ID, BrinomexBaseModule.GetString("GEO_CLIENTID"));
		assertEquals(GeoRun.PROJECT_NBR, BrinomexBaseModule.GetString("GEO_PROJNBR"));
		assertEquals("adaptive", BrinomexBaseModule.GetString("GEO_TRACKINGTYPE"));
		// With no profile chosen, both the stored type and the service's profile are adaptive.
		assertEquals("adaptive", GeotriggerService.getTrackingProfile(activity));
	}

	@Test
	public void setTrackingTypeSwitchesTheServiceProfile()
	{
		GeoRun.providers(true, true);
		ready();
		module.setTrackingType("fine");
		// The service switches profile asynchronously, so the test waits for it and for the trace
		// of the change before checking the stored type.
		GeoRun.until(() -> "fine".equals(GeotriggerService.getTrackingProfile(activity)));
		assertEquals("fine", BrinomexBaseModule.GetString("GEO_TRACKINGTYPE"));
		GeoRun.until(() -> GeoRun.traced("onTrackingProfileChange : adaptive --> fine") > 0);

		// walking is not taken as a profile: no service start is queued and the profile stays
		// fine.
		module.setTrackingType("walking");
		GeoRun.services();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertEquals("fine", GeotriggerService.getTrackingProfile(activity));
	}

	@Test
	public void oneProviderOffStartsWithAWarningWhoseSettingsOpen()
	{
		GeoRun.providers(false, true);
		HashMap result = ready();
		// With one provider off, the result carries the location settings action and a warning
		// asking to enable it.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, result.get("settings"));
		assertTrue(((String) result.get("warning")).startsWith("Please enable"));

		KrollDict args = new KrollDict();
		args.put("settingsPage", result.get("settings"));
		// openSettingsPage starts an activity with the action given in settingsPage.
		module.openSettingsPage(args);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutProvidersOrPlayServicesADialogShowsAndNothingStarts()
	{
		// Without Play services, Initialize shows the install dialog and returns an empty map.
		HashMap result = GeoRun.initialize(module);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Get Google Play services", shadowOf(install).getTitle());
		assertTrue(result.isEmpty());

		GeoRun.playServices();
		// With both providers off, Initialize instead shows a dialog whose positive button opens
		// location settings.
		GeoRun.providers(false, false);
		GeoRun.initialize(module);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(settings.isShowing());
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work run before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Neither failed start queued the service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	/** A server with an RSA certificate is checked against the trust store and the pins whatever its
	 *  key exchange; this self-signed one then fails the trust store check. */
	@Test
	public void ephemeralRsaKeyExchangeReachesTheCertificateChecks() throws Exception
	{
		// A self-signed RSA certificate, parsed below as X.509.
		String pem = "-----BEGIN CERTIFICATE-----\n"
			+ "MIICCjCCAXOgAwIBAgIUKOL9I7nSXBSR7JsrVmJ9CoQS5wswDQYJKoZIhvcNAQEL\n"
			+ "BQAwFjEUMBIGA1UEAwwLcGlubmVkLnRlc3QwIBcNMjYxMjE3MDkxNDQxWhgPMjEy\n"
			+ "NjExMjMwOTE0NDFaMBYxFDASBgNVBAMMC3Bpbm5lZC50ZXN0MIGfMA0GCSqGSIb3\n"
			+ "DQEBAQUAA4GNADCBiQKBgQCdHDZriMdHDzRzXcQ2uuInyoDowxo2OJ+vSos4DAP9\n"
			+ "EWImki0Wp83IGEuc8G3cfTRXhdxTr5XtftkkRWrZbfhNKzYBE2/oy2DQGSGOoXh1\n"
			+ "bycB3dhH+bKk88n4nMJiMLMoUnDalkEE+1kkz/TMLKIG6uOS+xFAVL6quoctiLlS\n"
			+ "JwIDAQABo1MwUTAdBgNVHQ4EFgQUbPR5UWDg2i9W9hTOoYKDv2QJxIcwHwYDVR0j\n"
			+ "BBgwFoAUbPR5UWDg2i9W9hTOoYKDv2QJxIcwDwYDVR0TAQH/BAUwAwEB/zANBgkq\n"
			+ "hkiG9w0BAQsFAAOBgQBSYJZi0z3XF1r16YXMwCzXgoJXm+51G9ynP4IUdlOP+jhT\n"
			+ "8s9onvH/qZ9m89tilnS3wOl/DcuGvxo9yOX2OxFDdLU2Di6cx9KlAxdqe7cbB8Mb\n"
			+ "nll9Zj8TySnEHsqz2IXIJV0RzDf6VlLzN5Gk1SnAI1uWOIPilpwZJXSxTL3irQ==\n"
			+ "-----END CERTIFICATE-----\n";
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
		try {
			// ECDHE_RSA is passed as the auth type; any return without an exception fails the
			// test.
			new GeotriggerTrustManager().checkServerTrusted(new X509Certificate[] { certificate }, "ECDHE_RSA");
			fail("self-signed certificate accepted");
		} catch (CertificateException e) {
			// The rejection must carry a cause as well as the exception.
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void initializeWithoutArgumentsReportsError100()
	{
		// Null arguments report error code 100 and a status of error.
		module.Initialize(null);
		assertEquals(100, GeoRun.got("error").get(0).get("errorCode"));
		assertEquals("error", GeoRun.got("status").get(0).get("status"));
	}
}
