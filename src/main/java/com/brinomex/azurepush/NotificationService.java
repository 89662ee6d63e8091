/*
 * Handles the intent from a tapped notification built by GCMIntentService. It stores the pushData
 * JSON as the pending last message, then launches the activity named in GCM_ACTIVITY. From there,
 * GetNotificationClicked or sendCachedMessage delivers it to JavaScript.
 */
package com.brinomex.azurepush;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class NotificationService extends IntentService{
	/**
	 * The system instantiates the service through this public no-argument constructor.
	 */
	public NotificationService(){
		super("NotificationService");
	}
	public NotificationService(String name) {
		super(name);
	}
	private void log(String what)
	{
		AzurePushNotificationsModule.log("Notification Service",what);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		
		log("Handle Intent!! " + action);
		Bundle bundle = intent.getExtras();
		
		if (bundle!=null) {

			for (String key : bundle.keySet()) {
				String value = bundle.getString( key );

				log("Key: " + key + " == " + value);
			}
			
			// pushData holds the notification's data map as JSON, including
			// appLaunchedByNotificationClick set to "true".
			String jsonStr = bundle.getString("pushData");
			String pushMsg = bundle.getString("pushMessage");
			// Store as the last notification clicked !
			
			AzurePushNotificationsModule.SetString("BIZ_AZURE_LASTMESSAGE", jsonStr);
			
			log("Setting push message (" + pushMsg + ") to : " + jsonStr);
			
			// open main activity ..
			
			Intent launcherintent = new Intent(Intent.ACTION_MAIN);
			launcherintent.addCategory(Intent.CATEGORY_LAUNCHER);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			launcherintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			
			String componentName = AzurePushNotificationsModule.GetString("GCM_ACTIVITY");
			
			// The stored activity name is a flattened component name
			ComponentName comp = ComponentName.unflattenFromString(componentName);
			
			// GCM_ACTIVITY must use the package/class form that unflattenFromString parses.
			launcherintent.setComponent(comp);
			getApplicationContext().startActivity(launcherintent);      
		}
		else
		{
			log("No extra data found in intent??");
		}
		
	}
}
