/*
 * Shows each incoming push message's "text" as a short toast and logs it; a message without text
 * shows "Push Message Received: null".
 */
package alvevex.android;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.esri.android.geotrigger.GeotriggerBroadcastReceiver;

public class MyGeotriggerReceiver extends GeotriggerBroadcastReceiver {

    @Override
    protected void onPushMessage(Context context, Bundle notification) {
        super.onPushMessage(context, notification);

        // Show the message text as a toast
        String msg = String.format("Push Message Received: %s",
                notification.get("text"));
        log(msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void log( String msg ) 
    {
        AlvevexModule.log("MyGeotriggerReceiver", msg);
    }

}
