/* Stand-in for the Titanium runtime's KrollObject (outside code, not served by any registry):
   the script-side object of a proxy, passed as "this" to script functions. */
package org.appcelerator.kroll;

public class KrollObject
{
	private final KrollProxy proxy;

	public KrollObject(KrollProxy proxy)
	{
		this.proxy = proxy;
	}

	public KrollProxy getProxy()
	{
		return proxy;
	}
}
