/* Stand-in for the Titanium runtime's KrollProxy (outside code, not served by any registry):
   the native side of a script object: its properties, its event listeners (script functions) and a main-thread handler. */
package org.appcelerator.kroll;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.titanium.TiApplication;

public class KrollProxy
{
	private final KrollDict properties = new KrollDict();
	private final Map<String, List<KrollFunction>> listeners = new ConcurrentHashMap<String, List<KrollFunction>>();
	private final KrollObject krollObject = new KrollObject(this);
	private Handler mainHandler;

	/** Takes the values the script passed when it created the proxy. */
	public void handleCreationDict(KrollDict options)
	{
		if (options != null) {
			properties.putAll(options);
		}
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public KrollDict getProperties()
	{
		return properties;
	}

	/** As a script does with proxy.addEventListener(name, function). */
	public void addEventListener(String eventName, KrollFunction listener)
	{
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<KrollFunction>()).add(listener);
	}

	public void removeEventListener(String eventName, KrollFunction listener)
	{
		List<KrollFunction> list = listeners.get(eventName);
		if (list != null) {
			list.remove(listener);
		}
	}

	public boolean hasListeners(String eventName)
	{
		List<KrollFunction> list = listeners.get(eventName);
		return list != null && !list.isEmpty();
	}

	/** Calls each listener of the event, on the calling thread, with the data; false when there was none. */
	public boolean fireEvent(String eventName, Object data)
	{
		HashMap event = data instanceof HashMap ? (HashMap) data : new KrollDict();
		boolean handled = false;
		List<KrollFunction> list = listeners.get(eventName);
		if (list != null) {
			for (KrollFunction listener : list) {
				listener.call(krollObject, event);
				handled = true;
			}
		}
		return handled;
	}

	public KrollObject getKrollObject()
	{
		return krollObject;
	}

	/** The activity the proxy works in: the app's root activity, or the one that is open. */
	public Activity getActivity()
	{
		return TiApplication.getAppRootOrCurrentActivity();
	}

	/** A handler on the main looper; its messages reach handleMessage. */
	public synchronized Handler getMainHandler()
	{
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper(), this::handleMessage);
		}
		return mainHandler;
	}

	/** The base handles no message. */
	public boolean handleMessage(Message msg)
	{
		return false;
	}
}
