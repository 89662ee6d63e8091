/*
 * Hosts a Google map fragment as a Titanium view. createFragment builds the draggable map fragment
 * and forwards its raw touch actions to the proxy as touchstart, touchend, touchmove and
 * touchcancel events. onViewCreated then fetches the GoogleMap and wraps it in the FSMapView that
 * most later calls go through. The public methods read loosely typed argument maps from script,
 * treat any missing or null key as zero, false or null, and pass the values on. Results that
 * arrive later (address searches, flag taps and drags, snapshots) go back by calling a
 * KrollFunction stored in that same argument map, so these methods need onViewCreated to have run
 * first.
 */
package com.brinomex.mapmodule.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinomex.mapmodule.android.FSMapView.FSMapView;
import com.brinomex.mapmodule.android.FSMapView.ITiMapEventListener;
import com.brinomex.mapmodule.android.FSMapView.ITiMapFindAddressListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiRHelper;
import org.appcelerator.titanium.view.TiUIFragment;

public class FragmentView extends TiUIFragment {

	private static final String TAG = "FragmentView";
	
	/**
	 * Event names fired on the proxy; the same strings are also stored under the "type" key of
	 * each event object, so the fired name and the type always match.
	 */
	private static final String TOUCH_START_EVENT_NAME = "touchstart";
	private static final String TOUCH_END_EVENT_NAME = "touchend";
	private static final String TOUCH_MOVE_EVENT_NAME = "touchmove";
	private static final String TOUCH_CANCEL_EVENT_NAME = "touchcancel";
	
	/**
	 * Keys of the touch event object built by getEventObject.
	 */
	private static final String EVENT_TYPE 	= "type";
	private static final String SOURCE 		= "source";
	private static final String COORD_X 	= "x";
	private static final String COORD_Y 	= "y";
	
	/**
	 * Keys read from the script argument maps; each is optional and falls back to a zero, false or
	 * null default when absent or null.
	 */
	private static final String PROPERTY_LATITUDE = "latitude";
	private static final String PROPERTY_LONGITUDE = "longitude";
	private static final String PROPERTY_FROM_LATITUDE = "fromLatitude";
	private static final String PROPERTY_FROM_LONGITUDE = "fromLongitude";
	private static final String PROPERTY_TO_LATITUDE = "toLatitude";
	private static final String PROPERTY_TO_LONGITUDE = "toLongitude";
	private static final String PROPERTY_RADIUS = "radius";
	private static final String PROPERTY_FLAG_ID = "flagId";
	private static final String PROPERTY_LATITUDE_DELTA = "latitudeDelta";
	private static final String PROPERTY_LONGITUDE_DELTA = "longitudeDelta";
	private static final String PROPERTY_VALUE = "value";
	private static final String PROPERTY_IS_PUBLIC = "isPublic";
	private static final String PROPERTY_ADDRESS = "address";
	/**
	 * Keys whose values are expected to be KrollFunction callbacks; a value of any other type is
	 * ignored when the event arrives.
	 */
	private static final String PROPERTY_LISTENER_ON_TAPPED = "onTapped";
	private static final String PROPERTY_LISTENER_ON_DRAGGED = "onDragEnded";
	private static final String PROPERTY_LISTENER_ON_ADDRESS_SEARCH_END = "onSearchAddressEnd";
	private static final String PROPERTY_SNAPSHOT = "snapshot";
	private static final String PROPERTY_LISTENER_SNAPSHOT = "getSnapshotEnded";

	/**
	 * Set in onViewCreated and set to null in release; getSnapshot calls it directly rather than
	 * going through mMapView.
	 */
	private GoogleMap mMap;

	/**
	 * Created in createFragment; createCurrentUserFlag later replaces the drag listener installed
	 * there.
	 */
	private DraggableMapFragment mMapFragment;

	/**
	 * Built in onViewCreated from the activity and mMap; every flag, route, slider and search
	 * method delegates to it.
	 */
	private FSMapView mMapView;

	public FragmentView(TiViewProxy proxy, Activity activity) {
		super(proxy, activity);
	}

	@Override
	public void processProperties(KrollDict d) {
		super.processProperties(d);
	}

	@Override
	protected Fragment createFragment() {
		// The first listener only reports touches; a listener that also moves the new flag is
		// installed once createCurrentUserFlag runs.
		mMapFragment = new DraggableMapFragment();
		mMapFragment.setOnDragListener(new MapWrapperLayout.OnDragListener() {
			@Override
			public void onDrag(MotionEvent motionEvent) {

				// getAction() keeps the pointer index bits, so secondary-finger actions such as
				// ACTION_POINTER_DOWN match no case and fire no event.
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					proxy.fireEvent(TOUCH_START_EVENT_NAME, getEventObject(motionEvent));
					break;

				case MotionEvent.ACTION_UP:
					// finger is no longer touching the screen
					proxy.fireEvent(TOUCH_END_EVENT_NAME, getEventObject(motionEvent));
					break;

				case MotionEvent.ACTION_MOVE:
					proxy.fireEvent(TOUCH_MOVE_EVENT_NAME, getEventObject(motionEvent));
					break;

				case MotionEvent.ACTION_CANCEL:
					proxy.fireEvent(TOUCH_CANCEL_EVENT_NAME, getEventObject(motionEvent));
					break;
				}
			}
		});
		
		return mMapFragment;
	}

	/**
	 * Builds the event payload from the first pointer's x and y in the view's coordinates, the
	 * proxy as source, and a type string chosen by the same action mapping the listeners use. For
	 * example, a move at (120.5, 40) yields x 120.5, y 40 and type touchmove.
	 */
	private KrollDict getEventObject(MotionEvent motionEvent) {
		KrollDict dict = new KrollDict();
		
		dict.put(COORD_X, motionEvent.getX());
		dict.put(COORD_Y, motionEvent.getY());
		dict.put(SOURCE, proxy);
		
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dict.put(EVENT_TYPE, TOUCH_START_EVENT_NAME);
			break;

		case MotionEvent.ACTION_UP:
			dict.put(EVENT_TYPE, TOUCH_END_EVENT_NAME);
			break;
		
		case MotionEvent.ACTION_MOVE:
			dict.put(EVENT_TYPE, TOUCH_MOVE_EVENT_NAME);
			break;

		case MotionEvent.ACTION_CANCEL:
			dict.put(EVENT_TYPE, TOUCH_CANCEL_EVENT_NAME);
			break;			
		}
		
		return dict;
	}

	@Override
	protected void onViewCreated() {
		// The map must be fetched before FSMapView is built, because FSMapView is given this map
		// instance.
		mMap = acquireMap();
		mMapView = new FSMapView(proxy.getActivity(), mMap);
		
		// Below API 16, walks the whole activity content tree and gives every SurfaceView a
		// transparent background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			View view = proxy.getActivity().findViewById(android.R.id.content);
			setBackgroundTransparent(view);	
		}		
	}

	/**
	 * After this, mMap is null. The map's overlays, if there is a map, are cleared before the
	 * superclass releases the fragment.
	 */
	@Override
	public void release() {
		if (mMap != null) {
			mMap.clear();
		}
		mMap = null;
		super.release();
	}

	/**
	 * Depth-first walk; the two checks are independent, so every view in the tree is tested and
	 * each ViewGroup's children are visited in index order.
	 */
	private void setBackgroundTransparent(View view) {
		if (view instanceof SurfaceView) {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				setBackgroundTransparent(viewGroup.getChildAt(i));
			}
		}
	}
	
	/**
	 * Requires the hosted fragment to be a SupportMapFragment, or the cast throws; the result is
	 * not cached here, which is what onViewCreated does with it.
	 */
	public GoogleMap acquireMap() {

		SupportMapFragment supportMapFragment = (SupportMapFragment) getFragment();
		return supportMapFragment.getMap();
	}
	
	/**
	 * Returns the cached map, which is null before onViewCreated and after release.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
	
	/**
	 * Reads latitude, longitude, radius and isPublic, then prepares the new-flag image, swaps in a
	 * flag-moving drag listener and finally creates the flag. With {latitude: 10, radius: 50} the
	 * flag is created at (10, 0) with radius 50 and the default image, because isPublic stays
	 * false.
	 */
	public void createCurrentUserFlag(HashMap<String, Object> args) {
		if (null != args) {
			double currentLatitude = 0;
			double currentLongitude = 0;
			float currentRadius = 0;
			boolean isPublic = false;
			
			// Only a present, non-null value is converted, so a key that maps to null keeps the
			// default, just as a missing key does; every reader below follows this pattern.
			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				currentLatitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				currentLongitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				currentRadius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_IS_PUBLIC)  	 && null != args.get(PROPERTY_IS_PUBLIC)) {
				isPublic = TiConvert.toBoolean(args, PROPERTY_IS_PUBLIC);
			}			

			ImageView newFlagImageView = mMapFragment.getNewFlagImage();
			// A public flag takes the flag_yellow drawable; if that resource lookup fails, the
			// stack trace is printed and the fragment's image is left unchanged.
			if (isPublic) {
				try {
					newFlagImageView.setImageResource(TiRHelper.getApplicationResource("drawable.flag_yellow"));
				} catch (TiRHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The image is handed to mMapView before the flag is created, so the flag is created
			// with this image already in place.
			mMapView.setNewFlagImageView(newFlagImageView);

			// This replaces the listener set in createFragment. A press starts moving the new flag
			// and a release finishes the move; move and cancel only fire events, so a cancelled
			// gesture never calls userFinishedMovingNewFlag.
			mMapFragment.setOnDragListener(new MapWrapperLayout.OnDragListener() {
				@Override
				public void onDrag(MotionEvent motionEvent) {

					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						proxy.fireEvent(TOUCH_START_EVENT_NAME, getEventObject(motionEvent));
						mMapView.startMovingNewFlag();
						break;

					case MotionEvent.ACTION_UP:
						// finger is no longer touching the screen
						proxy.fireEvent(TOUCH_END_EVENT_NAME, getEventObject(motionEvent));
						mMapView.userFinishedMovingNewFlag();
						break;

					case MotionEvent.ACTION_MOVE:
						proxy.fireEvent(TOUCH_MOVE_EVENT_NAME, getEventObject(motionEvent));
						break;

					case MotionEvent.ACTION_CANCEL:
						proxy.fireEvent(TOUCH_CANCEL_EVENT_NAME, getEventObject(motionEvent));
						break;
					}
				}
			});

			mMapView.createCurrentUserFlag(currentLatitude, currentLongitude, currentRadius);
		}
	}
	
	/**
	 * A missing coordinate becomes 0, so an empty map places the user at (0, 0).
	 */
	public void setUserLocation(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
		
			mMapView.setUserLocationAt(latitude, longitude);
		}
	}
	
	/**
	 * Both deltas also default to 0 when absent, and all four values are passed straight to
	 * FSMapView.
	 */
	public void setCenterAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			double latitudeDelta = 0;
			double longitudeDelta = 0;
			
			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_LATITUDE_DELTA)  && null != args.get(PROPERTY_LATITUDE_DELTA)) {
				latitudeDelta = TiConvert.toDouble(args, PROPERTY_LATITUDE_DELTA);
			}
			if (args.containsKey(PROPERTY_LONGITUDE_DELTA)  && null != args.get(PROPERTY_LONGITUDE_DELTA)) {
				longitudeDelta = TiConvert.toDouble(args, PROPERTY_LONGITUDE_DELTA);
			}
						
			mMapView.setCenterAt(latitude, longitude, latitudeDelta, longitudeDelta);
		}
	}	

	/**
	 * Applies to the pin FSMapView currently treats as focused; with no value given, 0 is sent.
	 */
	public void setSliderValueForFocusedPin(HashMap<String, Object> args) {

		if (null != args) {
			float value = 0;

			if (args.containsKey(PROPERTY_VALUE)   && null != args.get(PROPERTY_VALUE)) {
				value = TiConvert.toFloat(args, PROPERTY_VALUE);
			}
			
			mMapView.setSliderValueForFocusedPin(value);
		}
	}
	
	/**
	 * flagId is read with toInt and then widened to long, so only ids within int range pass
	 * through.
	 */
	public void setSliderValue(HashMap<String, Object> args) {

		if (null != args) {
			float value = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_VALUE)   && null != args.get(PROPERTY_VALUE)) {
				value = TiConvert.toFloat(args, PROPERTY_VALUE);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}
			
			mMapView.setSliderValue(value, flagId);
		}
	}

	/**
	 * This and the five create methods that follow share the same parsing: latitude, longitude,
	 * radius and flagId default to 0. They differ only in which FSMapView creation method receives
	 * the values.
	 */
	public void createPublicFlagAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}
			
			mMapView.createPublicFlagAt(latitude, longitude, radius, flagId);
		}
	}

	/**
	 * Same parsing as createPublicFlagAt, sent to FSMapView's new public flag variant.
	 */
	public void createPublicNewFlagAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}
			
			mMapView.createPublicNewFlagAt(latitude, longitude, radius, flagId);
		}
	}
	
	/**
	 * Same parsing as createPublicFlagAt, sent to FSMapView's tripped public flag variant.
	 */
	public void createPublicTrippedFlagAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}

			mMapView.createPublicTrippedFlagAt(latitude, longitude, radius, flagId);
		}
	}
	
	/**
	 * Same parsing as createPublicFlagAt, sent to FSMapView's private flag variant.
	 */
	public void createPrivateFlagAt(HashMap<String, Object> args) {

		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}

			mMapView.createPrivateFlagAt(latitude, longitude, radius, flagId);
		}
	}
	
	/**
	 * Same parsing as createPrivateFlagAt, sent to FSMapView's new private flag variant.
	 */
	public void createPrivateNewFlagAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}

			mMapView.createPrivateNewFlagAt(latitude, longitude, radius, flagId);
		}
	}

	/**
	 * Same parsing as createPrivateFlagAt, sent to FSMapView's tripped private flag variant.
	 */
	public void createPrivateTrippedFlagAt(HashMap<String, Object> args) {
		
		if (null != args) {
			double latitude = 0;
			double longitude = 0;
			float radius = 0;
			long flagId = 0;

			if (args.containsKey(PROPERTY_LATITUDE) 	 && null != args.get(PROPERTY_LATITUDE)) {
				latitude = TiConvert.toDouble(args, PROPERTY_LATITUDE);
			}
			if (args.containsKey(PROPERTY_LONGITUDE)  	 && null != args.get(PROPERTY_LONGITUDE)) {
				longitude = TiConvert.toDouble(args, PROPERTY_LONGITUDE);
			}
			if (args.containsKey(PROPERTY_RADIUS)  		 && null != args.get(PROPERTY_RADIUS)) {
				radius = TiConvert.toFloat(args, PROPERTY_RADIUS);
			}
			if (args.containsKey(PROPERTY_FLAG_ID) 		 && null != args.get(PROPERTY_FLAG_ID)) {
				flagId = TiConvert.toInt(args, PROPERTY_FLAG_ID);
			}

			mMapView.createPrivateTrippedFlagAt(latitude, longitude, radius, flagId);
		}
	}
	
	public void removeAllFlags() {
		mMapView.removeAllFlags();
	}

	/**
	 * Each of the four endpoint coordinates defaults to 0 when missing, so leaving out toLatitude
	 * and toLongitude draws toward (0, 0).
	 */
	public void drawRoute(HashMap<String, Object> args) {
		
		if (null != args) {
			double fromLatitude = 0;
			double fromLongitude = 0;
			double toLatitude = 0;
			double toLongitude = 0;
	
			if (args.containsKey(PROPERTY_FROM_LATITUDE) 	 && null != args.get(PROPERTY_FROM_LATITUDE)) {
				fromLatitude = TiConvert.toDouble(args, PROPERTY_FROM_LATITUDE);
			}
			// The nested form has the same effect as the combined check used for the other keys.
			if (args.containsKey(PROPERTY_FROM_LONGITUDE)) {
				if (null != args.get(PROPERTY_FROM_LONGITUDE)) {
					fromLongitude = TiConvert.toDouble(args, PROPERTY_FROM_LONGITUDE);
				}
			}
			if (args.containsKey(PROPERTY_TO_LATITUDE) 	 && null != args.get(PROPERTY_TO_LATITUDE)) {
				toLatitude = TiConvert.toDouble(args, PROPERTY_TO_LATITUDE);
			}
			if (args.containsKey(PROPERTY_TO_LONGITUDE)  	 && null != args.get(PROPERTY_TO_LONGITUDE)) {
				toLongitude = TiConvert.toDouble(args, PROPERTY_TO_LONGITUDE);
			}
			
			mMapView.drawRoute(fromLatitude, fromLongitude, toLatitude, toLongitude);
		}
	}	
	
	/**
	 * A missing address is passed to FSMapView as null. The args map is captured, so the callback
	 * is looked up only when the search ends and reflects the map's contents at that moment.
	 */
	public void searchAddress (final HashMap<String, Object> args) {

		if (null != args) {
			String address = null;
			
			if (args.containsKey(PROPERTY_ADDRESS) && null != args.get(PROPERTY_ADDRESS)) {
				address = TiConvert.toString(args, PROPERTY_ADDRESS);
			}
			
			mMapView.searchAddress(address, new ITiMapFindAddressListener() {
				
				@Override
				public void onSearchAddressEnd(ArrayList<HashMap<String, ?>> addressList) {

					// Nothing is delivered if the key is absent, maps to null, or holds something
					// other than a KrollFunction.
					if (args.containsKey(PROPERTY_LISTENER_ON_ADDRESS_SEARCH_END)) {
						KrollFunction callback;
						try {
							callback = (KrollFunction) args.get(PROPERTY_LISTENER_ON_ADDRESS_SEARCH_END);
							if (callback == null) {
								return;
							}
						} catch (ClassCastException e) {
							return;
						}
						
						KrollDict event = new KrollDict();

						// Only the first result is reported. If a search returns three places, the
						// event carries the name, full address, coordinates and deltas of index 0.
						// An empty result still calls back, with an empty event.
						if (!addressList.isEmpty()) {
							HashMap<String, ?> firstAddress = addressList.get(0);
					
							event.put("name", firstAddress.get(FSMapView.KEY_NAME));
							event.put("address", firstAddress.get(FSMapView.KEY_FULL_ADDRESS));
							event.put("latitude", firstAddress.get(FSMapView.KEY_LATITUDE));
							event.put("longitude", firstAddress.get(FSMapView.KEY_LONGITUDE));
							event.put("latitudeDelta", firstAddress.get(FSMapView.KEY_LATITUDE_DELTA));
							event.put("longitudeDelta", firstAddress.get(FSMapView.KEY_LONGITUDE_DELTA));
						}

						try {
							// The callback runs with the proxy's KrollObject as its receiver; a
							// NullPointerException from the call is logged rather than rethrown.
							callback.call(proxy.getKrollObject(), event);
						} catch (NullPointerException e) {
							Log.e(TAG, "faild to call onTapped callback");
						}						
					}
				}
			});
			
		}
		
	}
	
	/**
	 * Installs a single listener for all flags. The captured args map is read again on each tap or
	 * drag end, so each event uses whatever callback the map holds at that moment.
	 */
	public void setFlagEventListener(final HashMap<String, Object> args) {

		mMapView.setFlagEventListener(new ITiMapEventListener() {
			
			@Override
			public void onTapped(long flagId) {
				if (args.containsKey(PROPERTY_LISTENER_ON_TAPPED)) {
					KrollFunction callback;
					try {
						callback = (KrollFunction) args.get(PROPERTY_LISTENER_ON_TAPPED);
						if (callback == null) {
							return;
						}
					} catch (ClassCastException e) {
						return;
					}
					
					KrollDict event = new KrollDict();
					// A tap reports only the flag's id.
					event.put(PROPERTY_FLAG_ID, flagId);
				
					try {
						callback.call(proxy.getKrollObject(), event);
					} catch (NullPointerException e) {
						Log.e(TAG, "faild to call onTapped callback: " + e);
					}						
				}
			}

			@Override
			public void onDragEnded(long flagId, double latitude, double longitude) {

				if (args.containsKey(PROPERTY_LISTENER_ON_DRAGGED)) {
					KrollFunction callback;
					try {
						callback = (KrollFunction) args.get(PROPERTY_LISTENER_ON_DRAGGED);
						if (callback == null) {
							return;
						}
					} catch (ClassCastException e) {
						return;
					}
					
					KrollDict event = new KrollDict();
					// A drag end reports the id together with the flag's new latitude and
					// longitude.
					event.put(PROPERTY_FLAG_ID, flagId);
					event.put("latitude", latitude);
					event.put("longitude", longitude);
				
					try {
						callback.call(proxy.getKrollObject(), event);
					} catch (NullPointerException e) {
						Log.e(TAG, "faild to call onDragEnded callback: " + e);
					}						
				}			
				
			}
		});
	}
	
	public void getSnapshot(final HashMap<String, Object> args) {

		// A snapshot is requested only when the callback key is present. It goes straight to mMap,
		// so it needs onViewCreated to have run and release not to have cleared the map.
		if (args.containsKey(PROPERTY_LISTENER_SNAPSHOT)) {
			
			mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
				
				@Override
				public void onSnapshotReady(Bitmap snapshot) {
					
					KrollFunction callback;
					try {
						// The callback is checked only once the bitmap is ready, so a null or
						// non-function value makes the already-taken snapshot be dropped.
						callback = (KrollFunction) args.get(PROPERTY_LISTENER_SNAPSHOT);
						if (callback == null) {
							return;
						}
					} catch (ClassCastException e) {
						return;
					}
					
					// The bitmap is wrapped as a TiBlob so script receives it under the "snapshot"
					// key.
					TiBlob sblob = TiBlob.blobFromImage(snapshot);

					KrollDict event = new KrollDict();
					event.put(PROPERTY_SNAPSHOT, sblob);
					
					try {
						callback.call(proxy.getKrollObject(), event);
					} catch (NullPointerException e) {
						Log.e(TAG, "faild to call onTapped callback: " + e);
					}						
					
				}
			});
		}		
		
	}
	
}
