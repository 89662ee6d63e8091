/*
 * Plays out the README's walk-through under Robolectric. The app's activity is started, listeners
 * that print each event are added to the alvevex and push modules, and the map and cookies modules
 * are queried. Nothing is asserted; the results only go to standard output.
 */
import alvevex.android.AlvevexModule;

import com.brinomex.azurepush.AzurePushNotificationsModule;
import com.brinomex.mapmodule.android.MapmoduleandroidModule;
import com.fenravan.flagspree.cookiesmanager.CookiesmanagerModule;
import com.tornelix.flagspree.FlagspreeActivity;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: plays the script layer's part with the app started. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample
{
	/**
	 * The same printer serves two events per module, so a printed line names the module and shows
	 * the event data but not which event it was.
	 */
	static KrollFunction print(final String module)
	{
		return new KrollFunction() {
			@Override
			public Object call(KrollObject thisObject, HashMap data) {
				System.out.println(module + " event: " + data);
				return null;
			}
		};
	}

	@Test
	public void scriptLayer()
	{
		Robolectric.buildActivity(FlagspreeActivity.class).setup();

		AlvevexModule geo = new AlvevexModule();
		geo.addEventListener("status", print("alvevex"));
		geo.addEventListener("error", print("alvevex"));
		// Initialize gets null in place of an argument dictionary.
		geo.Initialize(null);

		AzurePushNotificationsModule push = new AzurePushNotificationsModule();
		push.addEventListener("state", print("azurepush"));
		push.addEventListener("error", print("azurepush"));
		KrollDict args = new KrollDict();
		// A non-numeric appIcon, so the printed return value shows how registerForPush answers it.
		args.put("appIcon", "not a number");
		System.out.println("registerForPush: " + push.registerForPush(args));

		System.out.println("Play services status: " + new MapmoduleandroidModule().isGooglePlayServicesAvailable());
		System.out.println("Accepting cookies: " + new CookiesmanagerModule().acceptCookie());
	}
}
