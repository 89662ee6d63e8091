/* Stand-in for the Titanium runtime's TiRHelper (outside code, not served by any registry):
   looks up the app's resource ids ("type.name") in the app's R class. */
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiApplication;

public class TiRHelper
{
	public static class ResourceNotFoundException extends Exception
	{
		public ResourceNotFoundException(String name)
		{
			super("Resource not found: " + name);
		}
	}

	public static int getApplicationResource(String path) throws ResourceNotFoundException
	{
		int dot = path.indexOf('.');
		if (dot < 0) {
			throw new ResourceNotFoundException(path);
		}
		TiApplication app = TiApplication.getInstance();
		try {
			Class<?> type = Class.forName(app.getPackageName() + ".R$" + path.substring(0, dot), true, app.getClassLoader());
			return type.getField(path.substring(dot + 1)).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new ResourceNotFoundException(path);
		}
	}
}
