package com.esri.android.geotrigger.internal.util;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class employs the same level constants as the traditional {@link Log} class.
 *
 * @hide
 */
public class GTLog {

    private static final String DEFAULT_TAG = "GeotriggerSDK_v1.1.0";

    private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;

    private static int sLogLevel = DEFAULT_LOG_LEVEL;

    /**
     * Listeners are keyed by class name. A second instance of the same class replaces the first,
     * while each anonymous class declaration gets its own key.
     */
    private static ConcurrentHashMap<String, LogListener> sListenerMap = new ConcurrentHashMap<String, LogListener>();

    private static boolean sDisplayFullTag = false;

    private GTLog() {
    }

    /**
     * Any class, anonymous or otherwise, which wants to receive log messages
     * from the GT SDK should implement this interface and call {@link #addListener(LogListener)}.
     */
    public interface LogListener {
        void onLog(String tag, String msg, Throwable tr);
    }

    /**
     * Adds a listener to the map of listeners that receive log messages.
     *
     * @param listener Class which wants to receive log messages.
     * @see #sListenerMap
     */
    public static void addListener(LogListener listener) {
        sListenerMap.put(listener.getClass().getName(), listener);
    }

    /**
     * Removes a listener added by {@link #addListener(LogListener)}.
     *
     * @param listener Listener to remove.
     */
    public static void removeListener(LogListener listener) {
        // This removes whichever listener of that class is registered, even if it is a different
        // instance from the one passed in.
        sListenerMap.remove(listener.getClass().getName());
    }

    /**
     * Only the android.util.Log level constants are accepted.
     */
    public static void setLogLevel(int logLevel) {
        switch (logLevel) {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
                sLogLevel = logLevel;
                break;
            // Any other value silently resets the level to DEBUG.
            default:
                sLogLevel = DEFAULT_LOG_LEVEL;
        }
    }

    /**
     * Determines whether all log messages should be tagged with a specific tag
     * by setting to "false" or the class which is issuing the log
     * message by setting to "true".
     */
    public static void setDisplayFullTag(boolean displayFullTag) {
        sDisplayFullTag = displayFullTag;
    }

    private static String getTag(String tag) {
        // When full tags are off, every message, including those sent to listeners, uses the
        // single shared DEFAULT_TAG.
        return sDisplayFullTag ? tag : DEFAULT_TAG;
    }

    private static boolean isLoggable(int level) {
        // Log levels rise from VERBOSE (2) to ASSERT (7). With the level at DEBUG, for example,
        // VERBOSE messages are filtered out and all others pass.
        return sLogLevel <= level;
    }

    private static void broadcast(String tag, String msg, Throwable tr) {
        for (LogListener listener : sListenerMap.values()) {
            listener.onLog(tag, msg, tr);
        }
    }

    /**
     * @see Log#v(String, String)
     */
    public static int v(String tag, String msg) {
        // Listeners receive every message whatever the log level. Only the logcat write below is
        // filtered.
        broadcast(getTag(tag), msg, null);
        // The method returns 0 when the message is below the current level.
        return isLoggable(Log.VERBOSE) ? Log.v(getTag(tag), msg) : 0;
    }

    /**
     * @see Log#v(String, String, Throwable)
     */
    public static int v(String tag, String msg, Throwable tr) {
        broadcast(getTag(tag), msg, tr);
        return isLoggable(Log.VERBOSE) ? Log.v(getTag(tag), msg, tr) : 0;
    }

    /**
     * @see Log#d(String, String)
     */
    public static int d(String tag, String msg) {
        broadcast(getTag(tag), msg, null);
        return isLoggable(Log.DEBUG) ? Log.d(getTag(tag), msg) : 0;
    }

    /**
     * @see Log#d(String, String, Throwable)
     */
    public static int d(String tag, String msg, Throwable tr) {
        broadcast(getTag(tag), msg, tr);
        return isLoggable(Log.DEBUG) ? Log.d(getTag(tag), msg, tr) : 0;
    }

    /**
     * @see Log#i(String, String)
     */
    public static int i(String tag, String msg) {
        broadcast(getTag(tag), msg, null);
        return isLoggable(Log.INFO) ? Log.i(getTag(tag), msg) : 0;
    }

    /**
     * @see Log#i(String, String, Throwable)
     */
    public static int i(String tag, String msg, Throwable tr) {
        broadcast(getTag(tag), msg, tr);
        return isLoggable(Log.INFO) ? Log.i(getTag(tag), msg, tr) : 0;
    }

    /**
     * @see Log#w(String, String)
     */
    public static int w(String tag, String msg) {
        broadcast(getTag(tag), msg, null);
        return isLoggable(Log.WARN) ? Log.w(getTag(tag), msg) : 0;
    }

    /**
     * @see Log#w(String, String, Throwable)
     */
    public static int w(String tag, String msg, Throwable tr) {
        broadcast(getTag(tag), msg, tr);
        return isLoggable(Log.WARN) ? Log.w(getTag(tag), msg, tr) : 0;
    }

    /**
     * @see Log#e(String, String)
     */
    public static int e(String tag, String msg) {
        broadcast(getTag(tag), msg, null);
        return isLoggable(Log.ERROR) ? Log.e(getTag(tag), msg) : 0;
    }

    /**
     * @see Log#e(String, String, Throwable)
     */
    public static int e(String tag, String msg, Throwable tr) {
        broadcast(getTag(tag), msg, tr);
        return isLoggable(Log.ERROR) ? Log.e(getTag(tag), msg, tr) : 0;
    }


}
