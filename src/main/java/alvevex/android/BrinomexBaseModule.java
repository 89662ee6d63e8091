/*
 * Bridges native code to JavaScript listeners, and holds back output while no listener can receive
 * it. log, logError and sendMessage fire an event when IsAppRunning is true and a listener exists.
 * Otherwise they write to logcat and store the text in app properties: a newest-first log capped
 * at 1024 chars, and a single pending notification as JSON. Init and setAppInForeground flush both
 * stores once the app is running. The static methods use Instance, which must be set before they
 * run while the app is running.
 */
package alvevex.android;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class BrinomexBaseModule extends KrollModule 
{
	protected static BrinomexBaseModule Instance;
	protected static String LCAT = "BrinomexBaseModule";
    private static final boolean DBG = TiConfig.LOGD;
    //#region Globals
    public static boolean isAppInForeground = false;
    private static final int MaxLogCache = 1024;
    private final TiApplication appContext = TiApplication.getInstance();
    
    //#endregion
    
    //#region App Helpers
    protected void Init() {
    	// The flag is set before logging and flushing, so the calls that follow see the app as
    	// running if an activity exists.
    	isAppInForeground = true;
        log("initialize","testing callback");
        SendCachedLog();
        sendCachedMessage();
    }
    
    /**
	* Indicates if the application is running in the foreground.
	* 
	* @return Boolean value indicating if the application running in the foreground.
	*/
    @Kroll.getProperty @Kroll.method
    public boolean getAppInForeground() {
    	log("PropertyGet", ((isAppInForeground)?"App in forground":"App in background"));
        return isAppInForeground;
    }
    @Kroll.setProperty
    public void setAppInForeground(boolean value) {
    	isAppInForeground = value;
    	// Values the caller sets are flushed only when an activity is also present; otherwise the
    	// change is only logged, and that log goes to the cache.
    	if(IsAppRunning())
        {
    		SendCachedLog();
    		sendCachedMessage();
        }else
        {
        	log("App went to "+(value ? "forground" : "background"));
        }
    }
    
    public static int GetInt(String propertyName)
    {
    	// Returns 0 for a property that is not set, so counters start from zero.
    	return TiApplication.getInstance().getAppProperties().getInt(propertyName, 0);
    }
    public static String GetString(String propertyName)
    {
    	// Returns "" for a property that is not set, which is why callers test the length as well
    	// as null.
    	return TiApplication.getInstance().getAppProperties().getString(propertyName, "");
    }
    
    public static void SetInt(String propertyName, int value)
    {
    	TiApplication.getInstance().getAppProperties().setInt(propertyName, value);
    }
    public static void SetString(String propertyName, String value)
    {
    	TiApplication.getInstance().getAppProperties().setString(propertyName, value);
    }

    //#endregion
    
    //#region Loggers 
	public static void log(String message)
    {
        BrinomexBaseModule.log("BaseAndroidModule", message);
    }
    
    /**
     * True only if the foreground flag is set and Titanium reports a current activity.
     */
    public static Boolean IsAppRunning(){
    	boolean result = false;
    	if(isAppInForeground)
    	{
    		TiApplication app = TiApplication.getInstance();
    		if(app != null)
    		{
    			Context ctx = app.getCurrentActivity();
    			result = (ctx!= null);
    		}
    	}
    	return result;
    }
    
    public static void log(String Area, String message)
    {
    	// Example of the fallback: log("GPS","off") at 10:02:03 writes "(10:02:03) GPS=off" to
    	// logcat and caches "GPS=off" without the time.
    	if(IsAppRunning() && Instance.hasListeners(Constants.EVENT_TRACE)){
    		HashMap<String, Object> event = new HashMap();
        	event.put("name", Area); 
        	event.put("value", message);
        	Instance.fireEvent(Constants.EVENT_TRACE, event);
    	}else
    	{
    		SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss");
            String timestamp = s.format(new Date());
            String l = "("+timestamp+") "+Area+"="+message;
            Log.i(LCAT, l);
            CacheLog(Area+"="+message);
    	}
    }
    
    public static void logError(String Area, String message, int errorCode)
    {
    	if(IsAppRunning() && Instance.hasListeners(Constants.EVENT_ERROR)){
    		HashMap<String, Object> event = new HashMap();
        	event.put("name", Area); 
        	event.put("value", message);
        	event.put("errorCode", errorCode);
        	Instance.fireEvent(Constants.EVENT_ERROR, event);
    	}else
    	{
    		SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss");
            String timestamp = s.format(new Date());
            String l = "ERROR! "+timestamp+" ->"+Area+"="+message;
            Log.i(LCAT, l);
            // Unlike log, the cached line keeps the "ERROR!" prefix and the timestamp.
            CacheLog(l);
    	}
    }

	private static void CacheLog(String msg)
	{
		String currentLogs= GetString("BIZ_GEO_CACHEDLOG");
		// Only an existing log is prepended to and trimmed, keeping its first 1024 chars, the
		// newest; a first message is stored whole whatever its length.
		if(currentLogs!= null && currentLogs.length() > 0)
		{
			currentLogs = msg+"\n"+currentLogs;
			if(currentLogs.length()>BrinomexBaseModule.MaxLogCache)
				currentLogs = currentLogs.substring(0, BrinomexBaseModule.MaxLogCache);
		}else
		{
			currentLogs = msg;
		}
		SetString("BIZ_GEO_CACHEDLOG",currentLogs);
	}

	private static void SendCachedLog()
	{
		if(IsAppRunning() && Instance.hasListeners(Constants.EVENT_TRACE))
		{
			String currentLogs= GetString("BIZ_GEO_CACHEDLOG");
			if(currentLogs != null && currentLogs.length()>0)
			{
				// The store is emptied before the text is re-sent, so the same backlog is not
				// delivered twice.
				SetString("BIZ_GEO_CACHEDLOG", "");
	    		log("CACHEDLOG", currentLogs);
	    		log("CACHEDLOG", "DONE");
			}
		}
	}

    //#endregion
    
    //#region State Monitoring
    public void updateState(String State, String registrationId)
    {
    	if (hasListeners(Constants.EVENT_STATUS)) {
    		HashMap event = new HashMap();
	    	event.put("status", State);
	    	event.put("deviceId", registrationId);
	        fireEvent(Constants.EVENT_STATUS, event);
    	}
    }
    
    public static void sendMessage(HashMap<String,String> data)
    {
    	String eventToFire = "notification";
    	// Only one message is kept: an undelivered message overwrites any earlier pending one.
    	if (IsAppRunning() && Instance.hasListeners(eventToFire))
		{
    		Instance.fireEvent(eventToFire, data);
    		SetString("BIZ_AZURE_LASTMESSAGE", "");
		}else{
			Log.w(LCAT, "Have to push this behind us");
			final JSONObject json = new JSONObject(
			   data
			);
			
			String jsonStr = json.toString();
			SetString("BIZ_AZURE_LASTMESSAGE", jsonStr);
		}
    }
    
    public static void sendCachedMessage()
    {
    	String eventToFire = "notification";
    	if (IsAppRunning() && Instance.hasListeners(eventToFire))
		{
    		String jsonStr= GetString("BIZ_AZURE_LASTMESSAGE");
    		// The slot is cleared before parsing, so a payload that fails to parse is reported
    		// once and not retried.
    		SetString("BIZ_AZURE_LASTMESSAGE", "");
    		if(jsonStr != null && jsonStr.length()>0)
    		{
    			try {
    				final JSONObject json = new JSONObject(jsonStr);
					HashMap<String, Object> data  = CommonUtilities.jsonToMap(json);
					Instance.fireEvent(eventToFire, data);
				} catch (JSONException e) {
					// Error code 160 identifies a failed parse of the stored message.
					logError("SendMesage JSON EXCEPTION", e.getMessage(), 160);
				}
    		}
		}
    }

	public static void IncrementOfflineCount()
	{
		int count = GetInt("GCM_BACKGROUNDCOUNT");
		count ++;

		SetInt("GCM_BACKGROUNDCOUNT", count);
	}

	public static void ClearOfflineCount()
	{
		// The count is reported and reset only while the app is running; in the background it
		// keeps growing.
		if(IsAppRunning())
		{
			int count = GetInt("GCM_BACKGROUNDCOUNT");
			SetInt("GCM_BACKGROUNDCOUNT", 0);
			log("OFFLINE COUNT", String.valueOf(count)+" offline actions.");
		}
	}
	
    //#endregion
}
