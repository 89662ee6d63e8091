/*
 * Logs each push notification both to the Android error log and to the module log, then lets the
 * SDK's MessageReceiver handle the display.
 */
package alvevex.android;

import android.content.Context;

import com.esri.android.geotrigger.MessageReceiver;

import org.appcelerator.kroll.common.Log;

/**
 * MyMessageReceiver
 * 
 * Receives push notifications from the GeotriggerService
 */
public class MyMessageReceiver extends MessageReceiver {
	
	private static final String LCAT = "AlvevexModule";

    protected void log( String msg ) 
    {
    	Log.e(LCAT, "MY MESSAGE RECEIVER :: " + msg);
        BrinomexBaseModule.log("MY MESSAGE RECEIVER", msg);
    }
 
	@Override
	protected void handlePushNotification(Context context, String text, String sound, String icon, String url, String data) 
	{
		log("handling push notification eh?");

		super.handlePushNotification( context, text, sound, icon, url, data );
	}

}
