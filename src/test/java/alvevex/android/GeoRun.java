// GeoRun: ready(), locations(), fix(lat, lon), advance(s), traced(text), fixAt(lat, profile), point(lat, lon), openApp(), playServices(), providers(gps, network), server(), module(events..), listen(module, events..), got(event), initialize(module, tags..), services(), service(class), until(condition)
package alvevex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.os.SystemClock;
import android.os.BatteryManager;
import android.location.Location;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;

import com.esri.android.geotrigger.stub.GeotriggerServer;
import com.tornelix.flagspree.FlagspreeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.appcelerator.kroll.KrollDict;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the script layer's and Android's part in the geotrigger module's tests. */
public final class GeoRun
{
	public static final String CLIENT_ID = "flagspreeClient";
	public static final String PROJECT_NBR = "123456789";

	private static final Map<Class<?>, Service> running = new HashMap<>();
	private static final Map<String, List<HashMap>> events = new HashMap<>();

	private GeoRun()
	{
	}

	static Application app;
	static GeotriggerServer server;
	static AlvevexModule module;

	/** App open, Play services there, the module initialized, the device ready with its tags and push
	 *  token sent (registerDevice, device/update, portalette). Android keeps
	 *  the battery state as a sticky broadcast. */
	static void ready() throws Exception
	{
		openApp();
		playServices();
		app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		server = server();
		module = module("status", "location", "trace", "error");
		initialize(module, "flagspree");
		until(() -> !got("status").isEmpty() && server.requests().size() == 3);
	}

	static LocationManager locations()
	{
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix as the device hands it to the location listeners. */
	static void fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(location);
		until(() -> true);
	}

	/** Lets that many seconds pass, playing the started services and the background work. */
	static void advance(int seconds) throws InterruptedException
	{
		for (int i = 0; i < seconds; i++) {
			until(() -> true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(40);
		}
		until(() -> true);
	}

	static long traced(String text)
	{
		return got("trace").stream().filter(e -> String.valueOf(e.get("value")).contains(text)).count();
	}

	static boolean fixAt(double latitude, String profile)
	{
		return server.fixes().stream().anyMatch(f -> f.optDouble("latitude") == latitude
			&& f.optString("trackingProfile").equals(profile));
	}

	static KrollDict point(double latitude, double longitude)
	{
		KrollDict args = new KrollDict();
		args.put("latitude", latitude);
		args.put("longitude", longitude);
		return args;
	}

	/** Opens the app's activity (the app itself comes from the manifest), statics as in a fresh process. */
	public static FlagspreeActivity openApp()
	{
		running.clear();
		events.clear();
		BrinomexBaseModule.isAppInForeground = false;
		MyBroadcastReceiver.LastLocation = null;
		return Robolectric.buildActivity(FlagspreeActivity.class).setup().get();
	}

	/** Installs Google Play services on the device. */
	public static void playServices()
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.google.android.gms";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.enabled = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Turns the two location providers on or off (by default gps is on, network off). */
	public static void providers(boolean gps, boolean network)
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	/** A fresh stand-in Geotrigger/ArcGIS/portalette server on 127.0.0.1. */
	public static GeotriggerServer server() throws Exception
	{
		return GeotriggerServer.start();
	}

	/** The module as the script creates it, with listeners that record the events named. */
	public static AlvevexModule module(String... names)
	{
		return listen(new AlvevexModule(), names);
	}

	/** Adds listeners that record the events named. */
	public static AlvevexModule listen(AlvevexModule module, String... names)
	{
		for (String name : names) {
			List<HashMap> list = new ArrayList<>();
			events.put(name, list);
			module.addEventListener(name, (thisObj, data) -> {
				synchronized (list) {
					list.add(data);
				}
				return null;
			});
		}
		return module;
	}

	/** The events recorded so far under that name. */
	public static List<HashMap> got(String name)
	{
		List<HashMap> list = events.get(name);
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	/** Initialize({clientId, androidProjectNbr, tags}) as the script calls it. */
	public static HashMap initialize(AlvevexModule module, String... tags)
	{
		KrollDict args = new KrollDict();
		args.put("clientId", CLIENT_ID);
		args.put("androidProjectNbr", PROJECT_NBR);
		args.put("tags", tags);
		return module.Initialize(args);
	}

	/** The system's part: each recorded startService intent goes to the one running instance of its service. */
	public static void services()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = running.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create().get();
					running.put(type, service);
				}
				service.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The running instance of that service, or null. */
	public static <T extends Service> T service(Class<T> type)
	{
		return type.cast(running.get(type));
	}

	/** Plays started services and idles all loopers until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			services();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("Condition not reached within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
