/*
 * Handles Google Cloud Messaging callbacks for the sender id stored in the app property
 * GCM_SENDER, which is "" when that property is not set. Registration is only logged.
 * Unregistration sends the status "unregistered" with an empty device id through
 * AlvevexModule.Instance. Incoming messages are ignored. Both kinds of error go to logcat and to
 * BrinomexBaseModule.logError with code 150.
 */
package alvevex.android;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.appcelerator.kroll.common.Log;

public class GCMIntentService extends GCMBaseIntentService {
    
	private static final String LCAT = "gcmIntentModule";

    private static final String REGISTER_EVENT = "registerC2dm";
    private static final String UNREGISTER_EVENT = "unregister";
    private static final String MESSAGE_EVENT = "message";
    private static final String ERROR_EVENT = "error";

    public GCMIntentService() {
        super(BrinomexBaseModule.GetString("GCM_SENDER"));
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Log.w(LCAT, "Registered: " + registrationId);
    }
 
    @Override
    public void onUnregistered(Context context, String registrationId) {
        Log.w(LCAT, "Unregistered");
        AlvevexModule.Instance.updateState("unregistered", "");
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
    }
 
    @Override
    public void onError(Context context, String errorId) {
        Log.e(LCAT, "Error: " + errorId);
        BrinomexBaseModule.logError("GCMIntentService",errorId,150);
    }
 
    @Override
    public boolean onRecoverableError(Context context, String errorId) {
        Log.e(LCAT, "RecoverableError: " + errorId);
        BrinomexBaseModule.logError("GCMIntentService",errorId,150);
        // Returning true asks the GCM library to retry the failed operation.
        return true;
    }

	private void log(String msg)
    {
		Log.w(LCAT, msg);
        BrinomexBaseModule.log("GCMIntentService", msg);
    }

}
