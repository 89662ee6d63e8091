package alvevex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.esri.android.geotrigger.GeotriggerService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.appcelerator.titanium.TiApplication;

public final class GeotriggerHelper {
	private static final String TAG = "GeotriggerHelper";

	/**
	 * Set once the user cancels the install dialog. It lasts for the life of the process and lets
	 * later calls go on without Play Services.
	 */
	private static boolean sSkipPlayServicesInstall;

	/**
	 * An enum used to determine which providers are available on the current device.
	 */
	private enum AvailableProviders {
		GPS, NETWORK, BOTH, NEITHER
	}

	// GeotriggerHelper should not be instantiated externally, but rather we will ensure all methods are static
	private GeotriggerHelper() {
	}

	/**
	 * Equivalent to <code>startGeotriggerService(host, Integer.MIN_VALUE, apikey, senderId, tags, triggerType)</code>.
	 *
	 * @param host
	 *            The Activity of the implementing application.
	 * @param apikey
	 *            The Geotrigger client id.
	 * @param senderId
	 *            The push sender id.
	 * @param tags
	 *            The tags to pass to the Geotrigger service.
	 */
	public static WarningInfo startGeotriggerService(Activity host, String apikey, String senderId, String[] tags,
			String triggerType) {
		// Integer.MIN_VALUE stands in for the request code when none is given.
		return startGeotriggerService(host, Integer.MIN_VALUE, apikey, senderId, tags, triggerType);
	}

	private static void log(String message)
    {
        AlvevexModule.log(TAG, message);
    }

	private static void error(String errorMessage)
    {
		AlvevexModule.logError(TAG, errorMessage, 300);
    }
	
	/**
	 * Helper to check for, and set up, Google Play services and the GPS and Network providers. <b>Note:</b> This only
	 * needs to be called once (e.g., on application startup).
	 * 
	 * @param activity
	 *            The Activity implemented by the implementing application.
	 * @param requestCode
	 *            The request code to use when calling startActivityForResult.
	 * @param apikey
	 *            The Geotrigger client id.
	 * @param senderId
	 *            The push sender id.
	 * @param tags
	 *            The tags to pass to the Geotrigger service.
	 *            
	 * @return A WarningInfo objects, which will indicate if any of the providers are disabled, and if so will give more
	 *         information about how to remedy the issue(s).
	 */
	public static WarningInfo startGeotriggerService(final Activity activity, final int requestCode,
			final String apikey, String senderId, String[] tags, String triggerType) {
		
		final WarningInfo result = new WarningInfo();
		if (activity == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		// Check to see if play services is available or installed (except if we've already been told to skip installing it)
		if (status != ConnectionResult.SUCCESS && !sSkipPlayServicesInstall) 
		{
			// The service is not started on this path. The caller has to call again after the user
			// acts on the dialog.
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) 
			{
				
				final Dialog playServicesDialog = GooglePlayServicesUtil.getErrorDialog( status, activity, requestCode,
										                                                new DialogInterface.OnCancelListener() 
										                                                {
											                                                 @Override
											                                                 public void onCancel(DialogInterface dialog) 
											                                                 {
												                                                  Toast toast = Toast.makeText(
																						          activity,		// context
																						          "play_services_dialog_cancel_toast",	// text
																								  Toast.LENGTH_LONG							// duration
																						         );
												                                                  toast.show();
													
												                                                  // Don't ask to install again
												                                                  sSkipPlayServicesInstall = true;
											                                                 }
										                                                }
														                                );
				if (playServicesDialog != null) {
					playServicesDialog.show();
				}
				
			} 
			else 
			{
				log("Google Play Services not available, and cannot be installed on this device.");
			}
		}
		else // Google Play services is available, or its install was declined
		{
			log("Google Play Services is available (or user has declined to install it). Checking on GPS and Network providers.");
			final AvailableProviders availableProviders = checkForRequiredProviders(activity, result);
			
			// Either provider alone is enough to start. NEITHER has already shown a settings
			// dialog.
			if (availableProviders != AvailableProviders.NEITHER)
			{
				// The WiFi check must also pass. On failure it shows a settings dialog and the
				// service is not started.
				if(checkWifi (activity))
				{
					log("Starting service");
					// Push notification handling is left to the integrating application
					GeotriggerService.setPushNotificationHandlingEnabled(TiApplication.getInstance(), false);
					
					int i =0;
	                // tags must not be null; its length is read here.
	                String[] tagsList = new String[tags.length];
					for(String tag : tags)
	                {
						log("TAG FOUND : " + tag);
						tagsList[i] = tag;
						i++;
	                }
	                
					GeotriggerService.init(activity, apikey, senderId, tagsList, triggerType);
				}
			}
			else
			{
				log("Delaying the start of Alvevex, as we are awaiting the availability of at least one provider.");
			}
		}
		
		return result;
	}

	/**
	 * Returns true when WiFi can serve location. Otherwise it shows a settings dialog and returns
	 * false.
	 */
	public static boolean checkWifi (Activity activity)
	{
		WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        
		// From API 18 the scan-always setting is what counts. Below that, WiFi itself must be
		// enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { //API 18 introduces background scan
			if(!wifiManager.isScanAlwaysAvailable()){
				showSettingsDialog(activity, WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, "Please enable background scanning");
				return false;
			}
		}
		else {
			if (!wifiManager.isWifiEnabled())
			{
				showSettingsDialog(activity, Settings.ACTION_WIFI_SETTINGS, "Please Enable WiFi");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * NEITHER shows a settings dialog at once. A single missing provider only fills warningInfo
	 * for the caller. BOTH leaves warningInfo untouched.
	 */
	private static AvailableProviders checkForRequiredProviders(Context context, WarningInfo warningInfo) {
		AvailableProviders returnVal;
		String msg = null;
		boolean isFatal = false;
		
		if(context == null)
		{
			throw new IllegalArgumentException("Context cannot be null.");
		}
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gotGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean gotNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (!gotGps && !gotNetwork) 
		{
			isFatal = true;
			msg = "Please enable all location services to improve GPS positioning.";
			returnVal = AvailableProviders.NEITHER;
		}
		else if(!gotGps)
		{
			msg = "Please enable all location services to improve GPS positioning.";
			returnVal = AvailableProviders.NETWORK;
		}
		else if (gotNetwork)
		{
			log("Both GPS and Network providers are available.");
			returnVal = AvailableProviders.BOTH;
			// No message is required
			return returnVal;
		}
		else
		{
			msg = "Please enable all location services to improve GPS positioning.";
			returnVal = AvailableProviders.GPS;
		}

		if (msg != null) 
		{
			// At least one of the providers is disabled
			if (isFatal) 
			{
				// AlertDialog needs an Activity context; here it is the activity passed to
				// startGeotriggerService.
				showSettingsDialog(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS, msg);
			} 
			else 
			{
				warningInfo.setSettingsPage(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				warningInfo.setWarningMessage(msg);
			}
		}
		
		return returnVal;
	}

	/**
	 * The positive button opens the settings screen for the given intent action. The negative
	 * button only closes the dialog.
	 */
	private static void showSettingsDialog(final Context context, final String action, final String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		dialogBuilder.setMessage(msg);
		// The positive button of an alert should be the action you want to take - make sure all alerts
		// are worded accordingly
		dialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(action));
			}
		});
		// The negative button should be the cancel button, which always does the same thing: closes the dialog without doing anything
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing here
			}
		});
		dialogBuilder.show();
	}
}
