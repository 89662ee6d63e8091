/*
 * Receives the Geotrigger service's callbacks and forwards the ones the module needs. Location
 * updates are sent to JavaScript, cached in LastLocation for getDistanceTo, and counted while the
 * app is not running. When the service is ready, the device registration id is saved and passed on
 * with the "ready" state, and a failed device registration sets the "error" state. Every other
 * callback only logs and then defers to the SDK's default handling.
 */
package alvevex.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.esri.android.geotrigger.GeotriggerBroadcastReceiver;
import com.esri.android.geotrigger.GeotriggerService;

public class MyBroadcastReceiver extends GeotriggerBroadcastReceiver {

    private static final String LCAT = "AlvevexModule";
    /**
     * Shared process-wide with AlvevexModule.getDistanceTo; it stays null until the first update
     * arrives.
     */
    public static Location LastLocation = null; 

    protected void log( String msg ) 
    {
        BrinomexBaseModule.log("GEO Trigger Broadcast Receiver", msg);
    }

    @Override
    protected void onLocationUpload(Context context, int count) {
        log("onLocationUpload");
        super.onLocationUpload(context, count);
    }

    /**
     * Empty and without a super call, so push messages reaching this receiver do nothing here.
     */
    @Override
    protected void onPushMessage(Context context, Bundle notification) {
    }

    @Override
    protected void onPushTokenRegister(Context context, String deviceId) {

        log("onPushTokenRegister");

        super.onPushTokenRegister(context, deviceId);
    }

    @Override
    protected void onReady(Context context) {

        log("Yes, I am READY! ");

        if (AlvevexModule.Instance != null)
        {
                // Accepts a null or empty id, only logging the difference, and saves it either
                // way.
                String regId = GeotriggerService.getDeviceId(context);
                if ( regId != null && regId.length() >= 1) {
                    log("I have a registration id! " + regId);
                }
                else {
                    log("I don't have a registration id??");
                }

		        // Stored so that getDeviceInfo can return the id later without asking the service
		        // again.
		        AlvevexModule.SetString("GEO_REGISTRATION_ID", regId);


            	// Readiness is reported only when a module instance exists; otherwise it is only
            	// logged.
            	AlvevexModule.Instance.updateState("ready", regId );
        }
        else {
            log("Ready but INSTANCE is null.");
        }

        super.onReady(context);
    }

    @Override
    protected void onDeviceRegisterFail(Context context) {

        log("onDeviceRegisterFail");
        if (AlvevexModule.Instance != null)
        {
            AlvevexModule.Instance.updateState("error", "");
        }
        super.onDeviceRegisterFail(context);
    }

    @Override
    protected void onLocationUploadFail(Context context) {

        log("onLocationUploadFail");
        super.onLocationUploadFail(context);
    }

    @Override
    protected void onPushTokenRegisterFail(Context context, String pushToken) {

        log("onPushTokenRegisterFail");
        super.onPushTokenRegisterFail(context, pushToken);
    }

    @Override
    protected void onLocationUpdate(Context context, Location location, 
        boolean onDemandOnly) {

        // The module is notified before the cache is updated, so a listener calling getDistanceTo
        // during the event still measures from the previous fix.
        super.onLocationUpdate(context, location, onDemandOnly);

        AlvevexModule.sendLocationUpdate(location);
        LastLocation = location;

        // Updates that arrive while the app is not running are counted through the base module.
        if (!BrinomexBaseModule.IsAppRunning())
        {
            BrinomexBaseModule.IncrementOfflineCount();   
        }

    }

    @Override
    protected void onTrackingProfileChange(Context context, String oldProfile, String newProfile) {
        log("onTrackingProfileChange : " + oldProfile + " --> " + newProfile);
        super.onTrackingProfileChange(context, oldProfile, newProfile);
    }

    @Override
    protected void onGeofenceCreation(Context context, String triggerId,
        double latitude, double longitude, float radius, boolean direction) {

        log("onGeofenceCreation");
        super.onGeofenceCreation(context, triggerId, latitude, longitude, radius,
                direction);
    }

    @Override
    protected void onGeofenceRemoved(Context context, String triggerId) {

        log("onGeofenceRemoved");
        super.onGeofenceRemoved(context, triggerId);
    }

}
