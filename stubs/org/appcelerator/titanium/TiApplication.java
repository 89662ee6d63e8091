/* Stand-in for the Titanium runtime's TiApplication (outside code, not served by any registry):
   the app's Application: its properties, its description, and which of its activities are open. */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.appcelerator.kroll.common.Log;

public class TiApplication extends Application
{
	private static final String TAG = "TiApplication";
	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private TiProperties appProperties;
	private Activity rootActivity;
	private Activity currentActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		appProperties = new TiProperties(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state)
			{
				if (activity instanceof TiRootActivity) {
					rootActivity = activity;
				}
			}
			public void onActivityResumed(Activity activity)
			{
				currentActivity = activity;
			}
			public void onActivityPaused(Activity activity)
			{
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}
			public void onActivityDestroyed(Activity activity)
			{
				if (currentActivity == activity) {
					currentActivity = null;
				}
				if (rootActivity == activity) {
					rootActivity = null;
				}
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		});
	}

	public static TiApplication getInstance()
	{
		return instance;
	}

	public TiProperties getAppProperties()
	{
		return appProperties;
	}

	/** The app's activity that is resumed and not yet paused or destroyed, or null. */
	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	/** The root activity while it exists, else the open one, else null. */
	public static Activity getAppRootOrCurrentActivity()
	{
		TiApplication app = instance;
		if (app == null) {
			return null;
		}
		return app.rootActivity != null ? app.rootActivity : app.currentActivity;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	/** Announces the description set in appInfo, which must be set before. */
	protected void postAppInfo()
	{
		Log.i(TAG, appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ", " + appInfo.getDeployType() + ")");
	}

	/** Marks the end of the application's own start-up. */
	protected void postOnCreate()
	{
		Log.d(TAG, "application created");
	}
}
