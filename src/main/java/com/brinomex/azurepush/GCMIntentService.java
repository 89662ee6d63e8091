package com.brinomex.azurepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.azure.gcm.GCMBaseIntentService;

import java.util.HashMap;

import org.appcelerator.kroll.common.Log;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String LCAT = "GCMIntentService";
		
	private static final String ERROR_EVENT = "error";
	private static final String MESSAGE_EVENT = "message";
	// Appcelerator event keys
	private static final String REGISTER_EVENT = "registerC2dm";
	private static final String UNREGISTER_EVENT = "unregister";

	/**
	 * The sender id is read when the service is constructed, so registerForPush must have stored
	 * GCM_SENDER first. Before that it is an empty string.
	 */
	public GCMIntentService() {
		
		// Use the sender id stored at registration
	 	super(AzurePushNotificationsModule.GetString("GCM_SENDER"));
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		log("Registered: " + registrationId);
		// Requires the module to have been created, since Instance is null until then.
		AzurePushNotificationsModule.Instance.registerSuccess(registrationId);
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		log("Unregistered");
		
		// Raise the state change !
		AzurePushNotificationsModule.Instance.updateState("unregistered", "");
	}

	@SuppressWarnings("unused")
	@Override
	protected void onMessage(Context context, Intent intent) {
		log("Push Notification received: ");
		
		int isActive = AzurePushNotificationsModule.GetInt("GCM_ACTIVE");
		// Zero also covers the never-registered case, because GetInt defaults to 0.
		if (isActive==0) {
			log("I am logged out. ignoring all notifications!");
			return;
		}
		
		HashMap<String, String> dataMap = new HashMap<String, String>();
		for (String key : intent.getExtras().keySet()) {
			String value = intent.getExtras().getString( key );
			
			// Sort deserializing the data object
			String keyNoData = key.startsWith("data.") ? key.substring(5) : key;
			dataMap.put(keyNoData, intent.getExtras().getString( key ) );
			
			if ("AdditionalData".equals(key) || "message".equals(key)) {
				log("  -> Key:" + key + " == " + value);
			}
		}
		
		boolean appInForeground = AzurePushNotificationsModule.IsAppRunning();
		if (appInForeground) {
			log("Sending directly to running application");
			AzurePushNotificationsModule.sendMessage(dataMap);
		} else {
			log("Creating local notification. App not in foreground.");
			CreateLocalNotificaionTask(dataMap,context);
			
		}
	}
	
	protected void CreateLocalNotificaionTask(HashMap<String,String> dataMap, Context context)
	{
		///////////////////////////////////////////////////
		///// Creating and delivering local notification
		/////////////////////////////////////////////////
	
		
		
		final int MaxNotifications = 3;
		// The id rotates through 1..3. A stored 0 or 3 becomes 1, and a stored 1 becomes 2. So
		// only three notifications stay distinct, and a fourth replaces the first.
		int lastNotification =  AzurePushNotificationsModule.GetInt("LastNotification");
		if (lastNotification>=MaxNotifications) lastNotification = 0;
		lastNotification++;
		AzurePushNotificationsModule.SetInt("LastNotification", lastNotification);
		
		/*
		 * Customized properties go here ..
		 */
		
		int icon = AzurePushNotificationsModule.GetInt("GCM_APPICON");
		String componentName = AzurePushNotificationsModule.GetString("GCM_ACTIVITY");
		
		CharSequence tickerText = dataMap.get("ticker");
	    long when = System.currentTimeMillis();
	    
	    CharSequence contentTitle = dataMap.get("title");
	    CharSequence contentText = dataMap.get("message");
	    
	    
		///////////////////////////////////////////////////////
		// Create an intent for click 
		Intent notificationIntent = new Intent(this, NotificationService.class);

		notificationIntent.setAction("AzurePushNotification");
		
		notificationIntent.putExtra("ComponentName", componentName);
		
		// Need to add in a flag that we have opened our app with a notification click ...
		// lets add this to our data 
		dataMap.put("appLaunchedByNotificationClick", "true");
		
		// Finally, lets serialize our map to json
		String jsonStr = "";

		JSONObject json = new JSONObject(dataMap);
		jsonStr = json.toString();
		
		
		
		log("Push data is : " + jsonStr);
		notificationIntent.putExtra("pushData", jsonStr);
		
		String lastNotifStr = Integer.toString(lastNotification);
		log("**** Setting last notification = " + lastNotifStr);
		notificationIntent.putExtra("pushMessage", lastNotifStr);
		
		
		// The request code equals the notification id, so each of the three slots keeps its own
		// PendingIntent and extras.
		PendingIntent contentIntent = PendingIntent.getService(context, lastNotification, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		///////////////////////////////////////////////////

	    
		// Only notify if we have content text !! 
		if (contentText==null) {
			// The rotating counter has already advanced even for these silent messages.
			log("Message received , no contentText so will make this silent");
			return;
		}
		
		
		log("creating notification ...");
		
		
		Notification notification = new Notification(icon, tickerText, when);
		
		CharSequence vibrate = dataMap.get("vibrate");
		CharSequence sound = dataMap.get("sound");
		
		// Look at the parameters map for additional configuration information
		// Play the default notification sound
		
		Uri soundFile = null;
		
		// "default" uses the system sound. Any other value names a raw resource in the package
		// taken from GCM_ACTIVITY before its first '/'.
		if ("default".equals(sound)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		} else if (sound!=null) {
			// Look up a raw resource with the given name in the app's package
			String[] packagename = componentName.split("/");
			final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			soundFile = Uri.parse("android.resource://" + packagename[0] + "/raw/" + sound);
			notification.sound = soundFile;
		}
		// Vibrate if vibrate is enabled
		if (vibrate!=null) {
			
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		
		log("notification data :" + contentTitle + " : " + contentText + " : " + icon);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		// The builder takes the defaults set above (lights, plus the default sound and vibration when
		// asked for). soundFile is null when no sound was sent or "default" was sent.
		NotificationCompat.Builder mBuilder =   
				new NotificationCompat.Builder(this);   
		
		mBuilder.setSmallIcon(icon)
		
		.setContentTitle(contentTitle)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
		.setContentText(contentText)
		.setDefaults(notification.defaults)
		.setAutoCancel(true)
		.setSound(soundFile)
		.setContentIntent(contentIntent);   
			     
		/////////////////////////////

		int notificationId = lastNotification;
		// Reusing an id from 1..3 replaces whatever notification is showing in that slot.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
	

	private void log(String msg) {
		Log.w(LCAT, msg);
		AzurePushNotificationsModule.log(LCAT,msg);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(LCAT, "Error: " + errorId);

		AzurePushNotificationsModule.Instance.updateState("Error", "");
		// Throw error ...
		AzurePushNotificationsModule.logError(LCAT, errorId, 150);
	}

	@Override
	public boolean onRecoverableError(Context context, String errorId) {
		Log.e(LCAT, "RecoverableError: " + errorId);
		AzurePushNotificationsModule.logError(LCAT, errorId, 150);
		// Returning true tells the base service to retry.
		return true;
	}

	

}
