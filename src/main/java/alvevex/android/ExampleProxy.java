/*
 * A view proxy that JavaScript can create through AlvevexModule. createView builds an ExampleView,
 * whose native view is a TiCompositeLayout. The arrangement of that layout comes from the proxy's
 * "layout" property, and the view is set to fill both width and height. A "message" entry in the
 * creation options is only logged. The message property always reads as fixed text, and setting it
 * only writes a log line.
 */
package alvevex.android;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConfig;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Creatable from JavaScript through AlvevexModule.
 */
@Kroll.proxy(creatableInModule=AlvevexModule.class)
public class ExampleProxy extends TiViewProxy {
	// Standard Debugging variables
	private static final String LCAT = "ExampleProxy";
	private static final boolean DBG = TiConfig.LOGD;
	
	public ExampleProxy()
	{
		super();
	}

	private class ExampleView extends TiUIView {
		public ExampleView(TiViewProxy proxy) {
			super(proxy);
			TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
			// The match is case-sensitive; any other value, such as "Horizontal", keeps the
			// DEFAULT arrangement.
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
		public void processProperties(KrollDict d)
		{
			super.processProperties(d);
		}
	}
	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view =  new ExampleView(this);
		// Both flags make the view fill its parent instead of sizing to its content.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}
	@Override
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
		
		if (options.containsKey("message")) {
			Log.d(LCAT, "example created with message: " + options.get("message"));
		}
	}

	/**
	* Example Method,  which demonstrates the use of functions and arguments.
	* 
	* @param message example string argument
	*/
	@Kroll.method (name="printMessage")
    public void printMessage(String message) {
   		Log.d(LCAT, "printing message: " + message);
   	}
   
   /**
	* Example Property attribute, to demonstrate getting/setting named properties.
	* 
	* @return A fixed example message.
	*/
    @Kroll.getProperty @Kroll.method
    public String getMessage() {
        // Ignores every value passed to setMessage, so reads never change.
        return "Hello World from my module";
    }
    
    @Kroll.setProperty
    public void setMessage(String message) {
        Log.d(LCAT, "Tried setting module message to: " + message);
    }

}
