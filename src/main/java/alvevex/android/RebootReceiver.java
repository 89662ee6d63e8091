/*
 * After a reboot, starts the always-alive service and then restarts the Geotrigger service using
 * the client id, project number and tracking profile saved by AlvevexModule. If any of the three
 * is missing or blank, only the always-alive service is started.
 */
package alvevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.esri.android.geotrigger.GeotriggerService;

/**
 * RebootReceiver
 * 
 * Restarts the background services when a reboot intent is received.
 */
public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        log("Got a REBOOT INTENT!! YAY!!");

        // The always-alive service is started on every reboot, even when alvevex are not
        // configured.
        Intent alwaysAliveIntent = new Intent(context, AlwaysAliveService.class);
	    context.startService(alwaysAliveIntent);

        String clientId = BrinomexBaseModule.GetString("GEO_CLIENTID");
        String androidProjectNbr = BrinomexBaseModule.GetString("GEO_PROJNBR");
        String trackingProfile = BrinomexBaseModule.GetString("GEO_TRACKINGTYPE");

        if (isValid(clientId) && isValid(androidProjectNbr) && isValid(trackingProfile))
        {
            /* start for reboot */
		    log("I am starting the service!! " + clientId + "**" + androidProjectNbr + "**" + trackingProfile);

      			// init is called with a context and the saved values alone, so the service can
      			// restart without an activity or a running module.
      			GeotriggerService.init(context, clientId,
                                           androidProjectNbr,
                                           trackingProfile);
	
		    log("yay I did it!!!! ");
        }
    }

    private Boolean isValid(String val) {
        // Treats null, empty and whitespace-only values as missing; for example, " " fails the
        // check.
        return (val != null) && (val.trim().length() > 0);
    }

    private void log(String msg) {
        BrinomexBaseModule.log("REBOOT_RECEIVER", msg);
    }
}
