/*
 * Bridges a Titanium app to the Geotrigger SDK: JavaScript calls start the background location
 * service, set its tracking profile, create geofence triggers and query the device's registration
 * id or its distance to a point. Settings are saved through the base module's string store
 * (SetString/GetString) so RebootReceiver can restart the service after a device reboot. The
 * constructor publishes the instance in static fields, which the broadcast receivers use to push
 * state changes and location events back into JavaScript. Server calls run asynchronously, and
 * their failures are only logged.
 */
package alvevex.android;

import android.content.Intent;
import android.location.Location;

import com.esri.android.geotrigger.GeotriggerApiClient;
import com.esri.android.geotrigger.GeotriggerApiListener;
import com.esri.android.geotrigger.GeotriggerService;
import com.esri.android.geotrigger.TriggerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name="Alvevex", id="alvevex.android")
public class AlvevexModule extends BrinomexBaseModule {

    // Standard Debugging variables
    private static final String LCAT = "AlvevexModule";
    private static final boolean DBG = TiConfig.LOGD;
    private final TiApplication appContext = TiApplication.getInstance();

    /**
     * Set by each construction, so the most recently created module receives the events and state
     * updates sent by the receivers; it stays null until a module exists.
     */
    public static AlvevexModule Instance;

    public static final String TrackingStateAdaptive = "adaptive";
    public static final String TrackingStateOff = "off";
    public static final String TrackingStateFine = "fine";
    public static final String TrackingStateCoarse = "rough";

    /**
     * Also registers this object and its log tag with the base module, whose static helpers (log,
     * updateState, IsAppRunning) rely on them.
     */
    public AlvevexModule() {
        super();

        Instance = this;
        BrinomexBaseModule.Instance = this;
        BrinomexBaseModule.LCAT = LCAT;
    }

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(LCAT, "inside onAppCreate");
    }


    @Kroll.method
    public void getLocation() {

        log("GetLocation", "Called");

        // Returns at once; the fix arrives later through MyBroadcastReceiver.onLocationUpdate,
        // which fires the location event and refreshes the cached last location.
        GeotriggerService.requestOnDemandUpdate(appContext);
    }

    @Kroll.method
        @Kroll.setProperty
    public void setTrackingType(String trackingType) {

        // Saved before it is applied so that a reboot restarts the service with the most recently
        // chosen profile rather than the one set by Initialize.
        BrinomexBaseModule.SetString("GEO_TRACKINGTYPE", trackingType);
        GeotriggerService.setTrackingProfile(appContext, trackingType);

    }

    @Kroll.method 
    public void addGeoLocation( KrollDict args ) {

        log("addGeoLocation", "Called");

        double lat = args.getDouble("latitude");
        double lon = args.getDouble("longitude");
        double dist = args.getDouble("distance");
        String triggerName = args.getString("triggerName");
        String owner = args.getString("triggerOwner");

        log("add geo location : " + triggerName + " :: " + owner + " ::" + dist);
            
        // One geofence fires on entry and another on exit: a trigger named "home" becomes the two
        // server triggers "home-enter" and "home-leave", sharing the same centre and radius.
        internalCreateTrigger(lat,lon, dist, triggerName, owner, true);
        internalCreateTrigger(lat,lon, dist, triggerName, owner, false);
    }

    private void internalCreateTrigger( double lat, double lon, double dist,  String triggerName, String owner, boolean entering )
    {
        
        // The suffix keeps the two directions' trigger ids distinct; creating the same name again
        // reuses those ids.
        String addString = "-leave";
        
        if (entering)
        {
            addString = "-enter";
        }

        String text = (entering ? "you just entered " : "you just left ") + triggerName;

        // Tags each trigger with "test" and the owner, uses dist as the radius around lat/lon, and
        // builds notification text such as "you just entered home".
        JSONObject params = (new TriggerBuilder())
                .setTriggerId(triggerName + addString)
                .setTags("test", owner)
                .setGeo(lat, lon, dist)
                .setDirection(entering ? TriggerBuilder.DIRECTION_ENTER : TriggerBuilder.DIRECTION_LEAVE)
                .setNotificationText(text)
                .build();

        GeotriggerApiClient.runRequest(appContext, "trigger/create", params, new GeotriggerApiListener() {

        @Override
        public void onSuccess(JSONObject json) {
            BrinomexBaseModule.log("Successfully uploaded trigger ");
        }

        @Override
        public void onFailure(Throwable error) {
            // Code 1001 marks trigger-upload failures, separating them from the Initialize codes
            // 100 and 200.
            logError("Create Geo Trigger", "Failed to upload trigger with error :" + error.getMessage(), 1001);            
        }

         });
    }

    /**
     * PreInit
     */
    @Kroll.method
    public void preInit()
    {
        // The base module is initialised before anything is logged or the foreground flag is set.
        Init();

        log("Android Module PreInit", " Starting");
        setAppInForeground(true);
    }

    @Kroll.method
    public HashMap GetServiceLogs() {

        HashMap<String, Object> event = new HashMap<String,Object>();     

        // Returns whatever is stored under SERVICE_LOGS; the value may be null if nothing has been
        // written yet.
        String logs = BrinomexBaseModule.GetString("SERVICE_LOGS");
        event.put("logs", logs);

        return event;
    }

    /**
     * Starts the geotrigger service with the given client id, project number and tags.
     */
    @Kroll.method
    public HashMap Initialize(final KrollDict args) {

 			// The returned map stays empty on a clean start, gets "warning" and "settings" when
 			// the helper reports a problem, and gets "error" when an exception is thrown.
 			HashMap<String, Object> event = new HashMap<String,Object>();			

		    log("Initialize", "Called");
            setAppInForeground(true);

            // A null argument dict ends the call with error code 100 and the "error" state, and
            // returns the empty map.
            if (args == null )
            {
                logError("Initialize", "Invalid parameters", 100);
                updateState("error", "");
            }
            else 
            {

                try{
                    String clientId = args.getString("clientId");
                    String androidProjectNbr = args.getString("androidProjectNbr");

                    /* store these for future reboot */
                    SetString("GEO_CLIENTID", clientId);
                    SetString("GEO_PROJNBR", androidProjectNbr);

                    String[] tagsArr = args.getStringArray("tags");

                    JSONArray tags = null;
                    if (tagsArr != null) 
                    {
                        // need to convert
                        List<String> tagStr = new ArrayList<String>();
                        for (int idx=0; idx < tagsArr.length; idx++) {
                            tagStr.add(tagsArr[idx]);
                        }

                        tags = new JSONArray(tagStr);

                        log("Have tags : " + tags.toString());
                    }
                    else {
                        log("YIKES NO TAGS!");
                        // Without a tags array, the service is started with the two default tags
                        // "test" and "android".
                        tagsArr = new String[] { "test", "android" };
                    }

                    // Initialize always starts with the adaptive profile and saves it for reboot;
                    // setTrackingType can change it later.
                    String trackingProfile = TrackingStateAdaptive;

                    SetString("GEO_TRACKINGTYPE", trackingProfile);

                    WarningInfo warn = GeotriggerHelper.startGeotriggerService(appContext.getCurrentActivity(), 
                                                                                clientId, 
                                                                                androidProjectNbr,
                                                          	    tagsArr, 
                                                          	    trackingProfile);

                    // The settings value returned with the warning can be passed to
                    // openSettingsPage to open that screen.
                    if (warn.getWarningMessage() != null ) 
                    {
                        event.put("warning", warn.getWarningMessage());
                        event.put("settings", warn.getSettingsPage());
                    }
                }
                catch(Exception e) {
                    // Any failure while reading arguments, saving settings or starting the service
                    // is reported three ways: logged with code 200, returned under "error" and set
                    // as the "error" state.
                    logError("Initialize", e.toString(), 200);
                    event.put("error", e.toString());
                    updateState("error", "");
                }
            }

            return event;
        
    }

    @Kroll.method
    public void openSettingsPage(KrollDict args)
    {
        String settingsPage = args.getString("settingsPage");
        // The settingsPage string is used as an Intent action, so it must name an action some
        // activity can handle.
        appContext.getCurrentActivity().startActivity(new Intent(settingsPage));
    }

    @Kroll.method
    public void testNotification()
    {
        log("testNotification", "Called");
        // Create the parameters for the device/notify call
        JSONObject params = new JSONObject();
        // If building the parameters fails, the error is only logged and the request is still sent
        // with whatever fields were added.
        try {
            params.put("text", "Push notifications are working!");
            params.put("url", "http://developers.arcgis.com");
        } catch (JSONException e) {
            log("Error creating device/notify params");
        }

        // Execute the device/notify call and print a log
        // message if it's successful
        GeotriggerApiClient.runRequest(appContext, "device/notify", params,
                new GeotriggerApiListener() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        BrinomexBaseModule.log("device/notify success: ");
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        BrinomexBaseModule.log("device/notify failure: ");
                    }
                }
        );
    }


    @Kroll.method 
    public HashMap getDeviceInfo()
    {
        log("GetLocation", "Called");

	    // Holds the id saved in MyBroadcastReceiver.onReady; before the service is ready it may be
	    // null or empty.
	    String deviceId = GetString("GEO_REGISTRATION_ID");

        HashMap<String, Object> event = new HashMap<String,Object>();       
        event.put("deviceId", deviceId);
        return event;

    }

    @Kroll.method 
    public double getDistanceTo(KrollDict args) {

        // -1 is returned when no location has been received since the process started.
        double result = -1;
        if ( MyBroadcastReceiver.LastLocation != null)
        {

            double lat = args.getDouble("latitude");
            double lon = args.getDouble("longitude");

            Location start = MyBroadcastReceiver.LastLocation;

            Location dest = new Location("GeoModule");
            // Only the coordinates of the destination matter to distanceTo; the provider name and
            // accuracy are placeholders.
            dest.setAccuracy(0f);
            dest.setLatitude(lat);
            dest.setLongitude(lon);

            // Android returns metres as a float, widened here to double.
            result = start.distanceTo( dest );
        }
        else {
            log("Last location is NULL!!!");
        }

        return result;
    } 

    public static void sendLocationUpdate(Location location)
    {
        // Events go out only while the app is running and JavaScript has registered a listener for
        // the location event; otherwise the update is dropped here.
        if (IsAppRunning() && Instance.hasListeners(Constants.EVENT_LOCATION) ) 
        {
            HashMap<String, Object> event = new HashMap<String,Object>();     
            event.put("accuracy", location.getAccuracy());
            event.put("latitude", location.getLatitude());
            event.put("longitude", location.getLongitude());
            event.put("time",location.getTime());
            Instance.fireEvent(Constants.EVENT_LOCATION, event);
        }
    }

}
