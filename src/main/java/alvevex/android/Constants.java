/*
 * Names of the events the modules fire to JavaScript listeners.
 */
package alvevex.android;

public class Constants {
    public static final String EVENT_LOCATION = "location";

    public static final String EVENT_TRACE = "trace";
    public static final String EVENT_STATUS = "status";
    public static final String EVENT_ERROR = "error";
}
