/* Stand-in for the Titanium runtime's KrollFunction (outside code, not served by any registry):
   a script function handed to native code, e.g. an event listener or a callback in an argument map. */
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction
{
	Object call(KrollObject thisObject, HashMap args);
}
