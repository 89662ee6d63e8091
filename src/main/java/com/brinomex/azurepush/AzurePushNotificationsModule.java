/*
 * Exposes a Titanium module that registers the device for GCM push, registers the GCM id with
 * Azure Mobile Services, and delivers notifications, trace lines and errors to JavaScript event
 * listeners. Registration settings (sender id, activity, icon, Azure URL and key, tags, active
 * flag) are saved as app properties so GCMIntentService and NotificationService can read them
 * later. Those services reach the module through the static Instance set by the constructor. When
 * the app is not in the foreground or has no listener, log text is kept in a capped property
 * string and the latest message in BIZ_AZURE_LASTMESSAGE. Calling initialize, or setting
 * appInForeground to true, replays both. registerForPush must run first; its GCM callback reaches
 * registerSuccess, which registers with Azure and reports the outcome as a "state" event.
 */
package com.brinomex.azurepush;

import android.app.NotificationManager;
import android.content.Context;

import alvevex.android.CommonUtilities;
import com.azure.gcm.GCMRegistrar;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.notifications.Registration;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name = "Azurepushnotifications", id = "com.brinomex.azurepush")
public class AzurePushNotificationsModule extends KrollModule {
	
	/**
	 * Set by every constructor, so the most recently created module wins; it is null until then,
	 * and IsAppRunning checks for null before the static helpers dereference it.
	 */
	public static AzurePushNotificationsModule Instance;
	
	// Standard Debugging variables
	private static final String LCAT = "AzurepushnotificationsModule";
	/**
	 * Character cap for the cached log string, enforced in CacheLog.
	 */
	private static final int MaxLogCache = 1024;
	private static final boolean DBG = TiConfig.LOGD;
	private final TiApplication appContext = TiApplication.getInstance();
	/**
	 * Stays false until initialize or the appInForeground setter turns it on; IsAppRunning
	 * requires it.
	 */
	private boolean isAppInForeground = false;

	
	public AzurePushNotificationsModule() {
		super();
		// Publishes this module so the intent services can fire events on it.
		Instance = this;
	}
	
	public static void onAppCreate(TiApplication app) {
		Log.d(LCAT, "inside onAppCreate");
	}
	
	@Kroll.method
	public String initialize()
	{
		// This has to come before the replays below, because both return early unless IsAppRunning
		// sees this flag.
		isAppInForeground = true;
		log("initialize", "testing callback");
		
		// Send any cached logs
		SendCachedLog();
		
		// Send any cached messages
		sendCachedMessage();
		
		
		return "hello world";
	}
	
	/**
	 * True only when a module exists, the foreground flag is set, TiApplication is available and
	 * it has a current activity.
	 */
	public static Boolean IsAppRunning() {
		if (Instance==null || !Instance.isAppInForeground) return false;
		TiApplication app = TiApplication.getInstance();
		if (app==null) return false;
		Context ctx = app.getCurrentActivity();
		return (ctx!=null);
	}
	
	
	@Kroll.method
	public String registerForPush(KrollDict args) {
	
		try {
			log("Registering for azure push notifications");
			String appUrl = args.getString("appUrl");
			String appKey = args.getString("appKey");
			String activityName = args.getString("activityName");
			String androidProjectNbr = args.getString("androidProjectNbr");
			String appIcon = args.getString("appIcon");
			// A missing or non-numeric icon throws NumberFormatException here, before anything is
			// stored, so the catch below returns "failed".
			int appIconValue = Integer.parseInt(appIcon);
			String[] tags = args.getStringArray("tags");
			
			// When no tags are passed, GCM_TAGS keeps its earlier value, so registerSuccess uses
			// previously stored tags or its own default.
			if (tags!=null)
			{
				List<String> tagsList = new ArrayList<String>();
				for (int i = 0; i<tags.length;i++)
				{
					tagsList.add(tags[i]);
				}
				
				// Properties hold strings, so the tags are stored as a JSON array string, e.g.
				// ["a","b"], which registerSuccess parses back.
				JSONArray tagsJson = new JSONArray(tagsList);
				
				SetString("GCM_TAGS",tagsJson.toString());
				log("Have tags : " + tagsJson.toString());
			}
			else
			{
				log("YIKES NO TAGS!");
			}
			
			// Flag that we are now active !!
			AzurePushNotificationsModule.SetInt("GCM_ACTIVE", 1);
			
			// And our app icon
			AzurePushNotificationsModule.SetInt("GCM_APPICON", appIconValue);
			
			// The URL and key are saved because registerSuccess runs later, from the GCM service
			// callback, and reads them back from properties.
			AzurePushNotificationsModule.SetString("AZURE_APPURL", appUrl);
			AzurePushNotificationsModule.SetString("AZURE_APPKEY", appKey);
			
			AzurePushNotificationsModule.SetString("GCM_ACTIVITY", activityName);
			// GCMIntentService's constructor reads this as its sender id.
			AzurePushNotificationsModule.SetString("GCM_SENDER", androidProjectNbr);
			
			// Register for notifications
			
			log("Registering : got all my data ready : " + androidProjectNbr);
			// Registration is asynchronous: the result arrives through
			// GCMIntentService.onRegistered, which calls registerSuccess. "success" therefore only
			// means the request was made.
			GCMRegistrar.register(TiApplication.getInstance(), androidProjectNbr);
			return "success";
		} catch (Exception e) {
			// Any exception, including the icon parse failure, produces an "Error" state event and
			// an error with code 201.
			updateState("Error","");
			logError("Initialize - bad URL", e.toString(), 201);
			return "failed";
		}
	}
	
	@Kroll.method
	public String unregister(KrollDict args) {

		// With the flag cleared, GCMIntentService.onMessage drops later messages even before
		// unregistration completes.
		AzurePushNotificationsModule.SetInt("GCM_ACTIVE", 0);
		
		// Also asynchronous; GCMIntentService.onUnregistered fires the "unregistered" state.
		GCMRegistrar.unregister(TiApplication.getInstance());
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)TiApplication.getInstance().getSystemService(ns);
		// Removes every notification this app has posted.
		mNotificationManager.cancelAll();
		
		return "success";
	}
	
	////////////////////////////////////////////////////////////
	// EASE OF USE FUNCTIONS
	////////////////////////////////////////////////////////////
	
	public static int GetInt(String propertyName)
	{
		// A missing property reads as 0 here and as "" in GetString, and callers treat those
		// values as absent.
		return  TiApplication.getInstance().getAppProperties().getInt(propertyName, 0);
		
	}
	
	public static String GetString(String propertyName)
	{
		return  TiApplication.getInstance().getAppProperties().getString(propertyName, "");		
	}
	
	public static void SetInt(String propertyName, int value)
	{
		TiApplication.getInstance().getAppProperties().setInt(propertyName, value);
	}
	
	public static void SetString(String propertyName, String value) {
		TiApplication.getInstance().getAppProperties().setString(propertyName, value);
	}
	
	////////////////////////////////////////////////////////////
	// GETTERS AND SETTERS 
	////////////////////////////////////////////////////////////
	
	@Kroll.getProperty() public boolean getAppInForeground()
	{
		log("PropertyGet", isAppInForeground?"App in forground":"App in background");
		return isAppInForeground;
	}
	
	/**
	 * Turning the flag on replays cached logs and any pending message. Turning it off discards the
	 * pending message, so only messages stored after this point are picked up later.
	 */
	@Kroll.setProperty() public void setAppInForeground(boolean value)
	{
		isAppInForeground = value;
		if (value)
		{
			SendCachedLog();
			
			// And sent any messages
			sendCachedMessage();
		}
		else {
			log("Clearing cached message");
			SetString("BIZ_AZURE_LASTMESSAGE", "");
		}
		
	}
	
	@Kroll.getProperty() public String getExampleProp()
	{
		// getExampleProp returns a fixed string; setExampleProp and example do nothing.
		return "Hello World";
	}
	
	@Kroll.setProperty() public void setExampleProp(String val)
	{
		
	}
	
	@Kroll.method public void example(String val)
	{
		
	}
	
	

	/**
	 * The stored message is cleared before it is parsed, so reading this property consumes it, and
	 * a string that fails to parse is discarded too. Example: after NotificationService stores
	 * {"message":"hi"}, the first read returns that map and the second returns null.
	 */
	@Kroll.getProperty() public HashMap GetNotificationClicked()
	{
		
		HashMap<String, Object> dataMap = null;
		
		String jsonStr = GetString("BIZ_AZURE_LASTMESSAGE");
		
		Log.e("HERE", "Getting notification clicked??? -- " + jsonStr);
		
		// The stored message is consumed once read
		SetString("BIZ_AZURE_LASTMESSAGE", "");
		
		if (jsonStr==null || jsonStr.length()<=0) return null;
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			dataMap =  CommonUtilities.jsonToMap(json);
		} catch (JSONException e) {
			logError("SendMesage JSON EXCEPTION", e.getMessage(),160);
			return null;
		}
		
		return dataMap;
	}
	
	
	////////////////////////////////////////////////////////////////////
	// INTERNAL ONLY FUNCTIONS
	////////////////////////////////////////////////////////////////////
	
	// Called from the intent service when we have been registered!
	public void registerSuccess(String regId)
	{
		try
		{
			// Used when GCM_TAGS is empty or unparsable, or holds an empty array.
			String[] tags = {"test", "MyTestDeviceId"};
			
			log("REGISTER", "success --> " + regId);
			
			String tagsJson = GetString("GCM_TAGS");
			
			if (tagsJson!=null && tagsJson.length()>0)
			{
				try {
					JSONArray tagsArray = new JSONArray(tagsJson);
					List<String> tagList = new ArrayList<String>();
					
					for (int i=0; i<tagsArray.length();i++)
					{
						Object value = tagsArray.get(i);
						// Each element goes through toString, so non-string entries become text.
						tagList.add(value.toString());
					}
					
					if (tagList.size()>0)
					{
						tags = tagList.toArray(new String[tagList.size()]);
						log("Found my tags, sheesh!" + tags.toString());
					}
										
				} catch (JSONException e) {
					
					logError("RegisterSuccess", "JSON Error from tags array : " + tagsJson, 180);
				}
			}
			
			
			
			// Get saved Azure info
			String appUrl = AzurePushNotificationsModule.GetString("AZURE_APPURL");
			String appKey = AzurePushNotificationsModule.GetString("AZURE_APPKEY");
			
			////// AZURE PUSH SECTION BEGIN ///////////		
			final MobileServiceClient mClient;
	
			try 
			{
				// A malformed URL reports error 190 and an "Error" state, then abandons the Azure
				// registration.
				mClient = new MobileServiceClient(appUrl,appKey,appContext);
			} catch (MalformedURLException e) {
				updateState("Error","");
				logError("RegisterSuccess::Create MS Client", e.getMessage(), 190);
				return;
			}
			
			// Need to register this id with Azure ...
			ListenableFuture<Registration> reg = mClient.getPush().register(regId, tags);
			
			
			// On completion, success fires state "registered" with the Azure registration id;
			// failure reports error 170 and an "Error" state.
			Futures.addCallback(reg,new FutureCallback<Registration>() {
				
				
				@Override
				public void onFailure(Throwable exc) {
					logError("MSClient Register", exc.getMessage(), 170);
					// Throw some error ...
					updateState("Error","");
				}
				
				@Override
				public void onSuccess(Registration reg) {
					// Throw registered event
					updateState("registered",reg.getRegistrationId());
					
				}
			});
			
			
		}
		catch (Exception e)
		{
			// Any other failure in this method reports error 190 and an "Error" state.
			logError("RegisterSuccess", "Exception Thrown : " + e.getMessage(), 190);
			updateState("Error","");
		}
	}
	
	public static void log(String message) {
		log("AzureModule",message);
	}
	
	/**
	 * The trace event is fired only when the app is running and a "trace" listener exists.
	 * Otherwise the text goes to the Android log and is prepended to the cached log, including
	 * when the app is running but nobody listens.
	 */
	public static void log(String Area, String message) {
		if (IsAppRunning()) {
			if (Instance.hasListeners("trace") ) {		
				HashMap<String, Object> event = new HashMap<String, Object>();
				event.put("name", Area);
				event.put("value", message);
				Instance.fireEvent("trace", event);
				return;
			}
		}
		
		// Otherwise log
		String l = Area + "=" + message;
		Log.i(LCAT,l);
		
		// Then cache the error
		CacheLog(Area + "=" + message);		
	}
	
	/**
	 * Same routing as log, but on the "error" event with an errorCode; cached entries are prefixed
	 * "ERROR! ".
	 */
	public static void logError(String Area, String message, int errorCode) {
		if (IsAppRunning()) {
			if (Instance.hasListeners("error") ) {		
				HashMap<String, Object> event = new HashMap<String, Object>();
				event.put("name", Area);
				event.put("value", message);
				event.put("errorCode", errorCode);
				Instance.fireEvent("error", event);
				return;
			}
		}
		
		// Otherwise, cache this error so we have it
		String l = "ERROR! "+ Area + "=" + message;
		Log.i(LCAT,l);
		
		// Then cache the error
		CacheLog(l);
			
	}
	
	/**
	 * Newest entries come first, separated by newlines, and truncation keeps the leading
	 * characters, so the oldest text is dropped. Example: 1000 cached characters plus a
	 * 50-character message gives 1051, which is cut to 1024. The first message is stored whole,
	 * whatever its length.
	 */
	private static void CacheLog(String msg) {
		// Cache by prepending to the stored log

		// Get any existing string ..
		String currentLogs = GetString("BIZ_AZURE_CACHEDLOG");
		
		if (currentLogs!=null && currentLogs.length()>0) {
			currentLogs = msg+"\n"+currentLogs;
			// Now guarantee it is under a certain size
			if (currentLogs.length() > MaxLogCache)
				currentLogs = currentLogs.substring(0, MaxLogCache);
		} else {
			currentLogs = msg;
		}
		
		SetString("BIZ_AZURE_CACHEDLOG", currentLogs);		
		
	}
	
	/**
	 * Runs only when a trace listener can receive the text, so the log calls below fire events
	 * instead of re-caching.
	 */
	private static void SendCachedLog() {
		
		if (!IsAppRunning()) return;
		if (!Instance.hasListeners("trace") ) return;
		
		// Get any existing string ..
		String currentLogs = GetString("BIZ_AZURE_CACHEDLOG");
		
		// The cache is emptied before shipping, so this batch is not sent again on the next
		// replay.
		if (currentLogs==null || currentLogs.length()<=0) return;
		
		// Clear the cached log
		SetString("BIZ_AZURE_CACHEDLOG", "");
		
		// Now ship it!
		log("AZURECACHEDLOG", currentLogs);
		log("AZURECACHEDLOG", "DONE");
	}
	
	
	// Fires a state event to any listeners
	public void updateState(String State, String data) {
		// Without a "state" listener the update is dropped; state changes are never cached.
		if (hasListeners("state")) {
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("state", State);
			event.put("data", data);
			fireEvent("state", event);		
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// STATC MESSAGE SENDING
	//////////////////////////////////////////////////////////////////////////
 	
	public static void sendMessage(HashMap<String,String> data)
	{
		// GCMIntentService.onMessage calls this when IsAppRunning is true. With a "notification"
		// listener the data is fired directly and any pending message is cleared. Otherwise it is
		// stored as JSON, replacing any earlier pending message, so only the latest one is kept.
		log("Sending message, app should be running");
		
		if (AzurePushNotificationsModule.IsAppRunning() && Instance.hasListeners("notification")) {
			Instance.fireEvent("notification", data);	
			SetString("BIZ_AZURE_LASTMESSAGE", "");
		} else {
			// We had the trouble sending directly to our app .. cache the last message
			// And we will pick up fot later!
			
			String jsonStr = "";
			
			JSONObject json = new JSONObject(data);
			jsonStr = json.toString();
			
			SetString("BIZ_AZURE_LASTMESSAGE", jsonStr);
		
		}		
	}
	
	
	/**
	 * Without a running app or a "notification" listener, the message stays stored for a later
	 * replay.
	 */
	public static void sendCachedMessage()
	{
		log("Sending Cached Message");
		
		if (!IsAppRunning() || !Instance.hasListeners("notification"))
		{
			log("but no listeners??");
			return;
		}
		
		String jsonStr = GetString("BIZ_AZURE_LASTMESSAGE");
		
		// Cleared before parsing, so a malformed string is dropped after error 160 is reported.
		SetString("BIZ_AZURE_LASTMESSAGE", "");
		
		if (jsonStr==null || jsonStr.length()<=0) return;
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			HashMap<String, Object> dataMap =  CommonUtilities.jsonToMap(json);			
			
			Instance.fireEvent("notification", dataMap);
			
		} catch (JSONException e) {
			logError("SendMesage JSON EXCEPTION", e.getMessage(),160);
		}


		
	}
	
}
