/*
 * Exposes a map fragment view to the script layer by turning each script call into work on the
 * Android main thread. A public method checks whether it already runs on the UI thread; if so it
 * calls the matching private handler, otherwise it sends a blocking message whose id selects the
 * same handler inside handleMessage. Each handler then posts a Runnable that fetches the
 * FragmentView through getView and calls into it only when both the view and its map exist. The
 * message ids, the switch cases and the handlers must stay in step, so a new operation needs an
 * entry in all three.
 */
package com.brinomex.mapmodule.android;

import android.app.Activity;
import android.os.Message;

import java.util.HashMap;

import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiContext;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Suppresses the unchecked warnings from casting each untyped script argument to
 * HashMap<String,Object>; a non-map argument still fails with ClassCastException at the cast.
 */
@SuppressWarnings("unchecked")
public class ViewProxy extends TiViewProxy
{
	
	// constants
	private static final int MSG_CREATE_CURRENT_USER_FLAG = 5212;
	/**
	 * Ids run consecutively from 5212 to 5225, one per operation; handleMessage matches on them,
	 * so no two may share a value.
	 */
	private static final int MSG_SET_USER_LOCATION = 5213;
	private static final int MSG_SET_CENTER = 5214;
	private static final int MSG_SET_SLIDER_VALUE_FOR_FOCUSED_PIN = 5215;
	private static final int MSG_SET_SLIDER_VALUE = 5216;
	private static final int MSG_CREATE_GROUP_FLAG = 5217;
	private static final int MSG_CREATE_GROUP_NEW_FLAG = 5218;
	private static final int MSG_CREATE_GROUP_TRIPPED_FLAG = 5219;
	private static final int MSG_CREATE_PERSONAL_FLAG = 5220;
	private static final int MSG_CREATE_PERSONAL_NEW_FLAG = 5221;
	private static final int MSG_CREATE_PERSONAL_TRIPPED_FLAG = 5222;
	private static final int MSG_REMOVE_ALL_FLAGS = 5223;
	private static final int MSG_DRAW_ROUTE = 5224;
	private static final int MSG_SEARCH_LOCATION = 5225;
	/**
	 * Protected so a subclass can define further message ids above this one without clashing; it
	 * has to be moved if an id is added after MSG_SEARCH_LOCATION.
	 */
	protected static final int MSG_LAST_ID = MSG_SEARCH_LOCATION;
	
	public ViewProxy()
	{
	}
	
	/**
	 * The context argument is ignored; the proxy is built exactly as by the no-argument
	 * constructor.
	 */
	public ViewProxy(TiContext tiContext)
	{
		this();
	}
	
	@Override
	public TiUIView createView(Activity activity) {
		// The view keeps a reference to this proxy; every handler and getView cast getOrCreateView
		// to FragmentView, so returning any other TiUIView type would make those casts fail.
		return new FragmentView(this, activity);
	}
	
	/**
	 * Same dispatch pattern as every public operation below: on the UI thread the handler runs
	 * directly, otherwise the caller blocks in sendBlockingMainMessage until handleMessage on the
	 * main thread has run the handler and set the result. Example: a call from another thread with
	 * a map argument becomes message 5212 whose AsyncResult carries that map.
	 */
	public void createCurrentUserFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreateCurrentUserFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_CURRENT_USER_FLAG), arg);
        } 
	}
	
	public void setUserLocation(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleSetUserLocation((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_SET_USER_LOCATION), arg);
        } 
	}
	
	public void setCenter(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleSetCenter((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_SET_CENTER), arg);
        } 
	}
	
	public void setSliderValueForCurrentUserPin(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleSetSliderValueForFocusedPin((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_SET_SLIDER_VALUE_FOR_FOCUSED_PIN), arg);
        } 
	}
	
	public void setSliderValue(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleSetSliderValue((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_SET_SLIDER_VALUE), arg);
        } 
	}
	
	/**
	 * The public method name uses Public while the message id and handler use Group; the handler
	 * ends in the view's createPublicFlagAt.
	 */
	public void createPublicFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreateGroupFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_GROUP_FLAG), arg);
        } 
	}
	
	public void createPublicNewFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreateGroupNewFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_GROUP_NEW_FLAG), arg);
        } 
	}
	
	public void createPublicTrippedFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreateGroupTrippedFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_GROUP_TRIPPED_FLAG), arg);
        } 
	}
	
	/**
	 * Here Private maps to the Personal id and handler, and then to the view's
	 * createPrivateFlagAt.
	 */
	public void createPrivateFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreatePersonalFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_PERSONAL_FLAG), arg);
        } 
	}
	
	public void createPrivateNewFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreatePersonalNewFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_PERSONAL_NEW_FLAG), arg);
        } 
	}
	
	public void createPrivateTrippedFlag(Object arg) {		
		if (TiApplication.isUIThread()) {
            handleCreatePersonalTrippedFlag((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_CREATE_PERSONAL_TRIPPED_FLAG), arg);
        } 
	}
	
	public void removeAllFlagsFromMap() {		
		if (TiApplication.isUIThread()) {
            handleRemoveAllFlags();
        }
        else {
            // No argument is attached, so the AsyncResult carries none and the
            // MSG_REMOVE_ALL_FLAGS case never reads one.
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_REMOVE_ALL_FLAGS));
        } 
	}
	
	public void drawRoute(Object arg) {
		if (TiApplication.isUIThread()) {
            handleDrawRoute((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_DRAW_ROUTE), arg);
        } 
	}
	
	public void searchAddress(Object arg) {
		if (TiApplication.isUIThread()) {
            handleSearchLocation((HashMap<String,Object>) arg);
        }
        else {
            TiMessenger.sendBlockingMainMessage(getMainHandler().obtainMessage(MSG_SEARCH_LOCATION), arg);
        } 
	}
	
	/**
	 * Unlike the queued operations, this runs on the calling thread with no thread hop and calls
	 * getOrCreateView directly, so an IllegalStateException from it is not caught here as it is in
	 * getView. The listener is set only when the map already exists; otherwise the call does
	 * nothing.
	 */
	public void setFlagEventListeners(Object arg)
	{
		FragmentView fragmentView = (FragmentView) getOrCreateView();
		if(fragmentView != null) {
			if(fragmentView.getMap() != null) {
				fragmentView.setFlagEventListener((HashMap<String,Object>) arg);
			}
		}
	}
	
	public void toImage(Object arg)
	{
		// Same direct, unqueued path as setFlagEventListeners; the snapshot is requested only when
		// the map exists, and how its result reaches the script depends on getSnapshot.
		FragmentView fragmentView = (FragmentView) getOrCreateView();
		if(fragmentView != null) {
			if(fragmentView.getMap() != null) {
				fragmentView.getSnapshot((HashMap<String,Object>) arg);
			}
		}
	}
	
	//Message handling
	@Override
	public boolean handleMessage(Message msg) 
	{		
		// Stays null for ids this class does not own, so only messages sent by the public methods
		// above get their waiting caller released here.
		AsyncResult result = null;
        switch (msg.what) {
        	case MSG_CREATE_CURRENT_USER_FLAG: {
        		result = (AsyncResult) msg.obj;
        		// Each case unwraps the original script argument from the AsyncResult that
        		// sendBlockingMainMessage wrapped around it; the unchecked cast therefore happens
        		// on the main thread in this path.
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreateCurrentUserFlag(data);
                break;
        	} case MSG_SET_USER_LOCATION: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleSetUserLocation(data);
                break;
        	} case MSG_SET_CENTER: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleSetCenter(data);
                break;
        	} case MSG_SET_SLIDER_VALUE_FOR_FOCUSED_PIN: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleSetSliderValueForFocusedPin(data);
                break;
        	} case MSG_SET_SLIDER_VALUE: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleSetSliderValue(data);
                break;
        	} case MSG_CREATE_GROUP_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreateGroupFlag(data);
                break;
        	} case MSG_CREATE_GROUP_NEW_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreateGroupNewFlag(data);
                break;
        	} case MSG_CREATE_GROUP_TRIPPED_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreateGroupTrippedFlag(data);
                break;
        	} case MSG_CREATE_PERSONAL_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreatePersonalFlag(data);
                break;
        	} case MSG_CREATE_PERSONAL_NEW_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreatePersonalNewFlag(data);
                break;
        	} case MSG_CREATE_PERSONAL_TRIPPED_FLAG: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleCreatePersonalTrippedFlag(data);
                break;
        	} case MSG_REMOVE_ALL_FLAGS: {
        		result = (AsyncResult) msg.obj;
        		// The only case that reads no argument, yet it still keeps the AsyncResult so the
        		// blocked caller is released below.
        		handleRemoveAllFlags();
                break;
        	} case MSG_DRAW_ROUTE: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleDrawRoute(data);
                break;
        	} case MSG_SEARCH_LOCATION: {
        		result = (AsyncResult) msg.obj;
        		HashMap<String,Object> data = (HashMap<String,Object>) result.getArg();
                handleSearchLocation(data);
                break;
        	} default: {
            	// Unknown ids go to the superclass handling; this method still returns true,
            	// discarding what the superclass returned.
            	super.handleMessage(msg);
            	break;
            }
        }
        // release the caller blocked in sendBlockingMainMessage
        if (result != null) {
        	// Runs after the handler, so the blocked caller resumes only once the work has been
        	// handed on; since each handler only posts a Runnable, the caller is released before
        	// the map itself changes.
        	result.setResult(null);
        }
        return true;
	}

	/**
	 * Every handle method has this shape: it posts a Runnable to the main thread even when already
	 * on it, so the view call runs after the current message completes. The data map is captured
	 * and read later, so changes a caller makes to it after the call returns can still reach the
	 * view.
	 */
	private void handleCreateCurrentUserFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                // Calls arriving before the view or its map exist are dropped without retry; the
                // same guard appears in every handler.
                if (view != null && view.getMap() != null) {
                	
                	view.createCurrentUserFlag(data);
                }
            }
        });
	}
	
	private void handleSetUserLocation(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	// The map is handed through as is; which keys it needs is decided by
                	// FragmentView.setUserLocation.
                	view.setUserLocation(data);
                }
            }
        });
	}
	
	private void handleSetCenter(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	// The public setCenter ends in the view's setCenterAt; the keys it reads are
                	// defined there.
                	view.setCenterAt(data);
                }
            }
        });
	}
	
	private void handleSetSliderValueForFocusedPin(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	// Reached from the public setSliderValueForCurrentUserPin through the
                	// FocusedPin message and handler.
                	view.setSliderValueForFocusedPin(data);
                }
            }
        });
	}
	
	private void handleSetSliderValue(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.setSliderValue(data);
                }
            }
        });
	}
	
	private void handleCreateGroupFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPublicFlagAt(data);
                }
            }
        });
	}
	
	private void handleCreateGroupNewFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPublicNewFlagAt(data);
                }
            }
        });
	}
	
	private void handleCreateGroupTrippedFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPublicTrippedFlagAt(data);
                }
            }
        });
	}
	
	private void handleCreatePersonalFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPrivateFlagAt(data);
                }
            }
        });
	}
	
	private void handleCreatePersonalNewFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPrivateNewFlagAt(data);
                }
            }
        });
	}
	
	private void handleCreatePersonalTrippedFlag(final HashMap<String,Object> data) 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.createPrivateTrippedFlagAt(data);
                }
            }
        });
	}
	
	/**
	 * Takes no data; flags are removed only if the map exists when the Runnable runs, which may be
	 * later than the call.
	 */
	private void handleRemoveAllFlags() 
	{		
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.removeAllFlags();
                }
            }
        });
	}
	
	/**
	 * The route data map is passed through unchanged; its keys are interpreted by
	 * FragmentView.drawRoute.
	 */
	private void handleDrawRoute(final HashMap<String,Object> data)
	{
		TiMessenger.postOnMain(new Runnable() 
		{
            @Override
            public void run() 
            {                
                FragmentView view = getView(); 
                if (view != null && view.getMap() != null) {
                	
                	view.drawRoute(data);
                }
            }
        });
	}
	
	/**
	 * Reached from the public searchAddress; the message and handler use the name SearchLocation
	 * while the view method is searchAddress.
	 */
	private void handleSearchLocation(final HashMap<String,Object> data)
	{
		TiMessenger.postOnMain(new Runnable() 
		{
		    @Override
		    public void run() 
		    {                
		        FragmentView view = getView(); 
		        if (view != null && view.getMap() != null) {	                	
		        	view.searchAddress(data);
		        }
		    }
		});
	}
	
	/**
	 * Wraps getOrCreateView, which may create the view on first use; an IllegalStateException is
	 * printed and turned into null, which every handler treats as a reason to skip its operation.
	 */
	private FragmentView getView()
	{
		FragmentView fragmentView = null;
		try {
			fragmentView = (FragmentView) getOrCreateView();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}		
		return fragmentView;	
	}
	
}
