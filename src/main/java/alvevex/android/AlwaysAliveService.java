/*
 * Runs a service that records its lifecycle as newest-first text in the app property SERVICE_LOGS.
 * onCreate puts a task on a shared timer that prepends a "running" line every five minutes, and
 * onDestroy cancels that task. Every entry goes through PrependText, which reads, trims and
 * rewrites the stored text through BrinomexBaseModule's property helpers.
 */
package alvevex.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlwaysAliveService extends Service {
	
	private class mainTask extends TimerTask
	{
		public void run()
		{
			PrependText("SERVICE_LOGS", "Service running "+timestamp());
		}
	}
	/**
	 * Static, so all instances of the service share one timer thread; each instance cancels only
	 * its own task.
	 */
	private static Timer timer = new Timer();
	/**
	 * This instance's task on the timer, cancelled when the service is destroyed.
	 */
	private TimerTask task;

	@Override
	public IBinder onBind(Intent intent) {
		PrependText("SERVICE_LOGS", "Service BOUND?? at "+timestamp() );
		return null;
	}
	
	@Override
	public void onDestroy() {
		PrependText("SERVICE_LOGS", "Service Destroyed!!! at "+timestamp() );
		task.cancel();
		
	}

	@Override 
	public void onCreate() {
		PrependText("SERVICE_LOGS", "Service created at "+timestamp());
		PrependText("SERVICE_LOGS", "Service started at "+timestamp());
    	task = new mainTask();
    	// The first run is immediate (delay 0), then one every 300000 ms, that is five minutes.
    	timer.scheduleAtFixedRate(task, 0, 300000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PrependText("SERVICE_LOGS", "Service started at "+timestamp());
		// START_STICKY asks the system to recreate the service after it kills it.
		return START_STICKY;
	}
	
	public static String timestamp()
	{
		// Uses a 12-hour clock with no AM/PM marker, so 3:05:09 PM gives "(03:05:09) ".
		SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss");
        String timestamp = s.format(new Date());
        String l = "("+timestamp+") ";
        return l;
	}
	
	/**
	 * Synchronized on the class, so the timer thread and lifecycle callbacks cannot interleave a
	 * read and a write and drop an entry.
	 */
	public static synchronized void PrependText(String key, String value)
	{
		String current = BrinomexBaseModule.GetString(key);
		if(current==null)
			current="START";
		
		// Text over 2048 chars is cut to its first 2000, the newest entries, before the new line
		// is prepended.
		if(current.length()>2048)
		{
			current = current.substring(0,2000);
		}
		String newValue = value+"\n"+current;
		BrinomexBaseModule.SetString(key, newValue);
	}
	
}
