/*
 * Provides a sample Titanium view proxy. Its view is a native composite layout that fills both
 * dimensions and is arranged horizontally or vertically according to the proxy's "layout"
 * property. The proxy's methods only write messages to the debug log.
 */
package com.brinomex.azurepush;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConfig;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

public class ExampleProxy extends TiViewProxy {
	// Standard Debugging variables
	private static final String LCAT = "ExampleProxy";
	private static final boolean DBG = TiConfig.LOGD;
	
	@Override
	public TiUIView createView(Activity activity) {
		TiUIView view = new ExampleView(this);
		
		// Makes the view fill both the available height and the available width.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		
		return view;
	}
	
	@Override
	public void handleCreationDict(KrollDict options) 
	{
		super.handleCreationDict(options);
		// Logs the creation-time "message" option when one is present.
		if (options.containsKey("message")) {
			Log.d(LCAT,"example created with message: " + options.get("message"));
		}
	}
	
	@Kroll.method
	public void printMessage(String message)
	{
		Log.d(LCAT,"printing message: " + message);
	}
	
	
	/**
	 * The getter always returns a fixed string; the setter only logs and stores nothing.
	 */
	@Kroll.getProperty @Kroll.method 
	public String getMessage() { 
		return "Hello World from my module"; 
	}
	
	@Kroll.setProperty @Kroll.method 
	public void setMessage(String message) { 
		Log.d(LCAT,"Tried setting module message to: " + message);
	}
	
	
	
	private class ExampleView extends TiUIView
	{
		
		public ExampleView(TiViewProxy proxy) {
			
			super(proxy);
			TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
			
			// Any value other than "horizontal" or "vertical", or no "layout" property at all,
			// leaves the DEFAULT arrangement.
			if (proxy.hasProperty("layout")) {
				String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
				if (layoutProperty.equals("horizontal")) {
					arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
				} else if (layoutProperty.equals("vertical")) {
					arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
				}
			} 
			setNativeView(new TiCompositeLayout(proxy.getActivity(), arrangement));
		}

		
		@Override
		public void processProperties(KrollDict d) {
			super.processProperties(d);
		}
	}
	

}
