/* Stand-in for the Titanium runtime's TiViewProxy (outside code, not served by any registry):
   a proxy the script layer uses as a view; it makes its native view once and hands it the proxy's properties. */
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TiViewProxy extends KrollProxy
{
	private TiUIView view;

	public abstract TiUIView createView(Activity activity);

	/** Throws IllegalStateException when the app has no activity to make the view in. */
	public TiUIView getOrCreateView()
	{
		if (view == null) {
			Activity activity = getActivity();
			if (activity == null) {
				throw new IllegalStateException("No activity to create the view in");
			}
			view = createView(activity);
			view.processProperties(getProperties());
		}
		return view;
	}
}
