/* Stand-in for the Titanium runtime's TiUIView (outside code, not served by any registry):
   the native side of a view proxy: its Android view and how it is laid out in a TiCompositeLayout. */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView
{
	protected TiViewProxy proxy;
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy)
	{
		this.proxy = proxy;
	}

	public void setNativeView(View view)
	{
		nativeView = view;
		view.setLayoutParams(layoutParams);
	}

	public View getNativeView()
	{
		return nativeView;
	}

	public TiCompositeLayout.LayoutParams getLayoutParams()
	{
		return layoutParams;
	}

	/** The base reads no property; subclasses take theirs. */
	public void processProperties(KrollDict d)
	{
	}

	public void release()
	{
		nativeView = null;
	}
}
