/*
 * Wraps a GoogleMap to show flags, each a marker plus a radius circle kept together as a
 * MapPinPair in one set, and reports taps and drag ends by flag id through a listener. Circles are
 * never restyled in place: every colour or position change removes the old Circle and adds a new
 * one to the same pair. A separate current-user flag has only a circle and is placed by panning
 * the camera: startMovingNewFlag, then userFinishedMovingNewFlag, with onCameraChange supplying
 * the final target. Address search runs on its own thread, using the platform Geocoder and falling
 * back to the Google web geocoder.
 */
package com.brinomex.mapmodule.android.FSMapView;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.brinomex.mapmodule.android.ResourceHelper;
import com.brinomex.mapmodule.android.FSMapView.Constants.FlagType;
import com.brinomex.mapmodule.android.FSMapView.Constants.MapCircleOverlayDragState;
import com.brinomex.mapmodule.android.FSMapView.Constants.PinType;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSMapView implements OnMarkerDragListener, OnMarkerClickListener, OnCameraChangeListener {
	
	/**
	 * ARGB colours: the STAY pair styles circles at rest and the DRAG pair styles circles while
	 * their flag is being moved, as chosen by getCircleOptions.
	 */
	public static final int CIRCLE_STAY_STROKE_COLOR = 0xFF009CE2;
	public static final int CIRCLE_DRAG_STROKE_COLOR = 0x88595959;
	public static final int CIRCLE_STAY_FILL_COLOR = 0x33595959;
	public static final int CIRCLE_DRAG_FILL_COLOR = 0x26595959;
	public static final int ROUTE_STROKE_COLOR = 0xB3009CE2;
	
	public static final float DEFAULT_CIRCLE_RADIUS_VALUE = 150f;
	private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 2f;
	private static final float DEFAULT_ROUTE_LINE_WIDTH = 4f;
	
	/**
	 * Keys of each result map that searchAddress hands to ITiMapFindAddressListener.
	 */
	public static final String KEY_FULL_ADDRESS = "address";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LATITUDE_DELTA = "latitudeDelta";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LONGITUDE_DELTA = "longitudeDelta";
	public static final String KEY_NAME = "name";
	
	private GoogleMap mMap;
	private ITiMapEventListener mTiMapEventListener;
	/**
	 * Every flag on the map as a pin/circle pair; MapPinPair keeps the default identity equals, so
	 * two pairs at the same spot are never merged.
	 */
	private HashSet<MapPinPair> mMapObjects;
	/**
	 * The circle-only pair made by createCurrentUserFlag; null until that has run.
	 */
	private MapPinPair mFocusedPair;
	
	/**
	 * Recreated by removeAllFlags after the map is cleared, so it outlives flag removal.
	 */
	private Marker mUserMarker;
	private LatLng mUserLocationCoord;
	private boolean mIsUserLocationWasSetted;
	private Context mContext;
	
	/**
	 * True from startMovingNewFlag until the next camera change.
	 */
	private boolean isMoving = false;
	private ImageView newFlagImageView;
	/**
	 * Set when the user asks to drop the new flag; cleared once the flag has been placed.
	 */
	private boolean userFinishedMoving = false;

	/**
	 * Latest camera target seen while the new flag is moving, used to tell whether the camera has
	 * already stopped.
	 */
	private LatLng lastPosition = null;

	public FSMapView(Context context, GoogleMap map) {
		this.mMap = map;
		this.mMapObjects = new HashSet<MapPinPair>();

		// Setting these replaces any listeners of the same kinds already on the map, so this
		// object becomes its only drag, click and camera handler.
		mMap.setOnMarkerDragListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);
		
		mContext = context;
		
		mTiMapEventListener = null;
	}

	/**
	 * The first call adds the user marker; later calls only move it.
	 */
	public void setUserLocationAt(double latitude, double longitude) {
		LatLng location = new LatLng(latitude, longitude);
		mUserLocationCoord = location;
		mIsUserLocationWasSetted = true;
		if (mUserMarker == null) {
			createUserLocationAt(location);
		} else {
			mUserMarker.setPosition(location);
		}		
	}

	/**
	 * Each delta is divided by 111325 to get a degree offset, and the longitude offset is widened
	 * by 1/cos(latitude); the bounds are the centre plus or minus each offset. For example,
	 * latitudeDelta 222650 at latitude 60 gives latspan 2, and the same longitudeDelta gives
	 * longspan 4, so the view spans latitudes 58 to 62 and longitude ±4.
	 */
	public void setCenterAt(double latitude, double longitude, double latitudeDelta, double longitudeDelta) {
		double latspan = latitudeDelta / 111325;
		double longspan = (longitudeDelta / 111325)
				* (1.0 / Math.cos(Math.toRadians(latitude)));

		final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
				new LatLngBounds(new LatLng(latitude - latspan, longitude
						- longspan), new LatLng(latitude + latspan, longitude
						+ longspan)), 0);
		// If the map cannot move yet and throws IllegalStateException, the same update is applied
		// once the map reports it has loaded.
		try {
			mMap.moveCamera(cameraUpdate);
		} catch (IllegalStateException e) {
			mMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					mMap.moveCamera(cameraUpdate);					
				}
			});
		}
	}

	/**
	 * Precondition: createCurrentUserFlag has run; before that mFocusedPair is null.
	 */
	public void setSliderValueForFocusedPin(float value) {
		changeCircleRadius(mFocusedPair.getCircle(), value);
	}
	
	/**
	 * Resizes the circle of every pair with this flag id; the circle-only user flag has no pin and
	 * is skipped.
	 */
	public void setSliderValue(float value, long flagId) {
		for (MapPinPair pair : mMapObjects) {
			if (pair.getPin() != null && pair.getPin().getFlagId() == flagId) {
				changeCircleRadius(pair.getCircle(), value);
			}
		}
	}  
	
	/**
	 * Clears the map first, so the user flag starts as the only flag. Its pair has no pin and is
	 * focused, and it is the pair that the new-flag move methods and setSliderValueForFocusedPin
	 * act on.
	 */
	public void createCurrentUserFlag(double latitude, double longitude, float radius) {
		removeAllFlags();
		
		LatLng pinPosition = new LatLng(latitude, longitude);
		
		Circle circle = mMap.addCircle(getCircleOptions(pinPosition, radius, false));
				
		MapPinPair pinPair = new MapPinPair(null, circle);
		pinPair.setFocused(true);
		mFocusedPair = pinPair;
		
		mMapObjects.add(pinPair);
	}
	
	/**
	 * The six create methods differ only in icon style (yellow or blue small flag) and pin status.
	 */
	public void createPublicFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_YELLOW_SMALL, PinType.PIN_DISABLED, flagId);
	}
	
	public void createPublicNewFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_YELLOW_SMALL, PinType.PIN_NEW, flagId);
	}
	
	public void createPublicTrippedFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_YELLOW_SMALL, PinType.PIN_OK, flagId);	
	}
	
	public void createPrivateFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_BLUE_SMALL, PinType.PIN_DISABLED, flagId);
	}
	
	public void createPrivateNewFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_BLUE_SMALL, PinType.PIN_NEW, flagId);
	}
	
	public void createPrivateTrippedFlagAt(double latitude, double longitude, float radius, long flagId) {
		createPinWithCircleOnMap(latitude, longitude, radius, FlagType.FLAG_BLUE_SMALL, PinType.PIN_OK, flagId);	
	}
	

	/**
	 * GoogleMap.clear removes every marker and circle, including the user marker, so that marker
	 * is added again from the old marker's position.
	 */
	public void removeAllFlags() {
		mMapObjects.clear();	
		
		mMap.clear();
		
		if (mUserMarker != null) {
			createUserLocationAt(mUserMarker.getPosition());
		}
	}
	
	/**
	 * Drawing is handed to the RouteHelper obtained for this map.
	 */
	public void drawRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
		
		LatLng from = new LatLng(fromLatitude, fromLongitude);
        LatLng to = new LatLng(toLatitude, toLongitude);
        
        RouteHelper router = RouteHelper.getInstance(mMap);
        router.drawRoute(from, to);
	}
	
	public void setFlagEventListener(ITiMapEventListener listener) {
		mTiMapEventListener = listener;
	}
	
	/**
	 * The lookup runs on a new thread, and the listener is called on that thread rather than the
	 * UI thread. Any exception, including one for null text, is printed, and the listener still
	 * receives whatever was collected, which may be an empty list.
	 */
	public void searchAddress(final String text, final ITiMapFindAddressListener listener) {
		Thread addressThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				ArrayList<HashMap<String, ?>> result = new ArrayList<HashMap<String,?>>();
		        try {
					if (text != null) {
						Geocoder coder = new Geocoder(mContext);
				        List<Address> addresses;
				    	
						try {
							// Asks for at most 10 matches; on IOException the web geocoder is
							// tried instead.
							addresses = coder.getFromLocationName(text, 10);
				        } catch (IOException e) {
				            addresses = getFromLocationName(text);
						} 
				        
						if(addresses != null) {
							for(Address location : addresses) {
								HashMap<String, Object> address = new HashMap<String, Object>();
		
								// A missing coordinate is reported as 0.0. Results from the web
								// fallback carry only an address line, so both of their
								// coordinates come out as 0.0.
								Double latitude = 0.0;
								if (location.hasLatitude()) {
									latitude = location.getLatitude();
								}
								address.put(KEY_LATITUDE, latitude);
		
								Double longitude = 0.0;
								if (location.hasLongitude()) {
									longitude = location.getLongitude();
								}
								address.put(KEY_LONGITUDE, longitude);
		
								// Deltas are always 0.0 because neither source supplies an extent.
								address.put(KEY_LATITUDE_DELTA, 0.0);
								address.put(KEY_LONGITUDE_DELTA, 0.0);
								
								
								StringBuilder strReturnedAddress = new StringBuilder("");
								
								try {
									// Each address line is followed by a newline; when there are
									// no lines, getMaxAddressLineIndex is -1 and the text stays
									// empty.
									for (int i = 0; i <= location.getMaxAddressLineIndex(); i++) {
										strReturnedAddress.append(location.getAddressLine(i)).append("\n");
									}
		
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
		
								address.put(KEY_FULL_ADDRESS, strReturnedAddress.toString());
								address.put(KEY_NAME, location.getLocality());
								
								result.add(address);
								
							}
						}
					} else {
						throw new NullPointerException("Try to find empty address location");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		        
		        // With a null listener the search still runs, but its result is dropped.
		        if (listener != null) {
		        	listener.onSearchAddressEnd(result);
		        }
				
			}
		});
		
		addressThread.start();
	}
	
	private static List<Address> getFromLocationName(String name) {
		// The address text goes into a query parameter, so it has to be URL-encoded
		String encodedName;
		try {
			encodedName = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedName = name;
		}
		String url = String.format(Locale.ENGLISH,
				"https://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=%s",
				encodedName, Locale.getDefault().getCountry());
		
		HttpGet httpGet = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
		
		List<Address> retList = null;
		
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();     
			// The answer is UTF-8 JSON, so accented addresses are decoded as characters, not bytes.
			Reader reader = new InputStreamReader(stream, "UTF-8");
			int b;
			// The whole body is buffered one character at a time before parsing.
			while ((b = reader.read()) != -1) {
				stringBuilder.append((char) b);
			}
			
			JSONObject jsonObject = new JSONObject(stringBuilder.toString());
			
			retList = new ArrayList<Address>();
			
			if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) { 
				JSONArray results = jsonObject.getJSONArray("results"); 
				
				for (int i = 0; i < results.length(); i++) { 
					JSONObject result = results.getJSONObject(i); 
					String indiStr = result.getString("formatted_address");
					Address addr = new Address(Locale.ITALY); 
					addr.setAddressLine(0, indiStr); 
					retList.add(addr);
				} 
			}
		} catch (ClientProtocolException e) {
			Log.e(FSMapView.class.getName(), "Error calling Google geocode webservice.", e);
		} catch (IOException e) {
			Log.e(FSMapView.class.getName(), "Error calling Google geocode webservice.", e);
		} catch (JSONException e) {
			Log.e(FSMapView.class.getName(), "Error parsing Google geocode webservice response.", e);
		} finally {
			// Closes the response stream and its connection, whatever the outcome.
			client.getConnectionManager().shutdown();
		}
		 
		return retList;
	}

	/**
	 * isDrag selects the drag colours; the stroke width is the same either way.
	 */
	private CircleOptions getCircleOptions(LatLng point, float radius, boolean isDrag) {
		CircleOptions circleOptions = new CircleOptions(); 
		circleOptions.center(point);
		circleOptions.radius(radius);
		circleOptions.strokeColor(isDrag ? CIRCLE_DRAG_STROKE_COLOR
									: CIRCLE_STAY_STROKE_COLOR);
		circleOptions.fillColor(isDrag ? CIRCLE_DRAG_FILL_COLOR
									: CIRCLE_STAY_FILL_COLOR);
		circleOptions.strokeWidth(DEFAULT_CIRCLE_STROKE_WIDTH);
		
		return circleOptions;
	}

	private void changeCircleRadius(Circle circle, float radius) {
		circle.setRadius(radius);
	}
	
	/**
	 * Compares each pin's marker position to the location with exact LatLng equality and returns a
	 * matching pair, or null if none matches.
	 */
	private MapPinPair getPinPairByLocation(LatLng location) {
		MapPinPair pair = null;
		for (MapPinPair it : mMapObjects) {
			if (it.getPin().getMarker().getPosition().equals(location)) {
				pair = it;
				break;
			}
		}
		return pair;
	}
	
	/**
	 * Returns the pair whose pin equals the given one, or null.
	 */
	private MapPinPair getPinPairByPin(PinAnnotation pin) {
		MapPinPair pair = null;
		for (MapPinPair it : mMapObjects) {
			if (it.getPin().equals(pin)) {
				pair = it;
				break;
			}
		}
		return pair;
	}
	
	/**
	 * Same search, keyed on the Circle object.
	 */
	private MapPinPair getPinPairByCircle(Circle circle) {
		MapPinPair pair = null;
		for (MapPinPair it : mMapObjects) {
			if (it.getCircle().equals(circle)) {
				pair = it;
				break;
			}
		}
		return pair;
	}

	/**
	 * Anchor (0.5, 0.75) puts the point horizontally centred and three quarters down the icon onto
	 * the location, and the marker is not draggable. The new pair starts unfocused with no drag
	 * state.
	 */
	private void createPinWithCircleOnMap(double latitude, double longitude, float radius, FlagType flagType, PinType pinType, long flagId) {
		LatLng location = new LatLng(latitude, longitude);
		
		Marker marker = mMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(ResourceHelper.getDrawableResourceId(flagType, pinType)))
				.anchor(0.5f, 0.75f)
				.draggable(false)
				.position(location));
		
		Circle circle = mMap.addCircle(getCircleOptions(location, radius, false));
		PinAnnotation pin = new PinAnnotation(marker, location, flagType, pinType, flagId);
		MapPinPair pair = new MapPinPair(pin, circle);
		mMapObjects.add(pair);
	}
	
	 
	/**
	 * Registers a pair for map objects that already exist and returns it.
	 */
	private MapPinPair addPinPairObject(PinAnnotation pin, Circle circle) {
		MapPinPair pair = new MapPinPair(pin, circle);
		mMapObjects.add(pair);
		
		return pair;
	}
	
	/**
	 * Only the pair whose circle equals the given one gains focus; every other pair loses focus
	 * and has its drag state reset to NONE.
	 */
	private void setCircleFocusedOnMap(Circle circle) {
		for (MapPinPair pair : mMapObjects) {
			pair.setFocused(pair.getCircle().equals(circle));
			if (!pair.isFocused()) {
				pair.setDragState(MapCircleOverlayDragState.NONE);
			}
		}
	}
	
	/**
	 * Replaces the mUserMarker reference; the icon is centred on the location.
	 */
	private void createUserLocationAt(LatLng location) {
		mUserMarker = mMap.addMarker(new MarkerOptions()
			.position(location)
			.icon(BitmapDescriptorFactory.fromResource(ResourceHelper.getUserLocationIcon()))
			.anchor(0.5f, 0.5f));
	}

	/*
	 * OnMarkerDragListener methods
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {		
		// Remembers the circle centre so the drag can be undone, then swaps the circle for a
		// drag-coloured one with the same centre and radius.
		MapPinPair pair = getPinPairByLocation(marker.getPosition());
		if (pair != null) {
			pair.setDragState(MapCircleOverlayDragState.STARTING);
			pair.setStartDragPosition(pair.getCircle().getCenter());
			
			if (pair.getCircle() != null) {
				
				double radius = pair.getCircle().getRadius();
				Circle newCircle = mMap.addCircle(getCircleOptions(pair.getCircle().getCenter(), (float) radius, true));
				pair.getCircle().remove();
				pair.setCircle(newCircle);
			}
		}
	}
	
	@Override
	public void onMarkerDrag(Marker marker) {
		MapPinPair pair = getPinPairByLocation(marker.getPosition());
		if (pair != null) {
			// onMarkerDragEnd checks for DRAGGING to decide whether the drag counted.
			pair.setDragState(MapCircleOverlayDragState.DRAGGING);
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		MapPinPair pair = getPinPairByLocation(marker.getPosition());
		if (pair != null) {
			// A drag that never produced onMarkerDrag is undone by returning the marker to the
			// remembered start.
			if (pair.getDragState() != MapCircleOverlayDragState.DRAGGING) {
				marker.setPosition(pair.getStartDragPosition());
				animateMarker(marker, pair.getStartDragPosition(), false);
			} 
 			pair.setDragState(MapCircleOverlayDragState.ENDING);
			
			
			// Rebuilds the circle in rest colours at the marker's final position, then passes the
			// flag id and that position to the listener.
			if (pair.getCircle() != null) {
				double radius = pair.getCircle().getRadius();
				pair.getCircle().remove();
				Circle newCircle = mMap.addCircle(getCircleOptions(marker.getPosition(), (float) radius, false));
				pair.setCircle(newCircle);
				
				if (mTiMapEventListener != null) {
					mTiMapEventListener.onDragEnded(pair.getPin().getFlagId(), marker.getPosition().latitude, marker.getPosition().longitude);
				}
			}
		}		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Reports every pair whose pin uses this marker; the user flag has no pin and is skipped.
		for (MapPinPair pair : mMapObjects) {
			if (pair.getPin() != null && marker.equals(pair.getPin().getMarker())) {
				if (mTiMapEventListener != null) {
					mTiMapEventListener.onTapped(pair.getPin().getFlagId());
				}
			}
		}
		// Returning false lets the map also run its default marker-click behaviour.
		return false;
	}
	
	/**
	 * Moves the marker linearly from its current position to toPosition over 500 ms, redrawing
	 * every 16 ms through a Handler on the calling thread's looper. For example, at 250 ms t is
	 * 0.5 and the marker sits halfway. When the move ends, hideMarker decides whether the marker
	 * is hidden or shown.
	 */
	private void animateMarker(final Marker marker, final LatLng toPosition,
	        final boolean hideMarker) {
	    final Handler handler = new Handler();
	    final long start = SystemClock.uptimeMillis();
	    Projection proj = mMap.getProjection();
	    Point startPoint = proj.toScreenLocation(marker.getPosition());
	    // The start is the current position round-tripped through screen pixels, so it snaps to a
	    // pixel.
	    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
	    final long duration = 500;

	    final Interpolator interpolator = new LinearInterpolator();

	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	            long elapsed = SystemClock.uptimeMillis() - start;
	            float t = interpolator.getInterpolation((float) elapsed
	                    / duration);
	            double lng = t * toPosition.longitude + (1 - t)
	                    * startLatLng.longitude;
	            double lat = t * toPosition.latitude + (1 - t)
	                    * startLatLng.latitude;
	            marker.setPosition(new LatLng(lat, lng));

	            if (t < 1.0) {
	                // Post again 16ms later.
	                handler.postDelayed(this, 16);
	            } else {
	                if (hideMarker) {
	                    marker.setVisible(false);
	                } else {
	                    marker.setVisible(true);
	                }
	            }
	        }
	    });
	}

	/**
	 * Each camera change offers its target as the new flag's position.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		this.finishMovingNewFlag(cameraPosition.target);
	}

	/**
	 * Needs setNewFlagImageView and createCurrentUserFlag first. Records the camera target,
	 * restyles only the first focused circle in drag colours, and raises the flag image with 65 px
	 * of bottom padding. Calls made while already moving do nothing.
	 */
	public void startMovingNewFlag() {
		if (!this.isMoving) {

			this.lastPosition = mMap.getCameraPosition().target; 

			this.isMoving = true;
			for (MapPinPair pair : mMapObjects) {
				if (!pair.isFocused()) {
					continue;
				}
				double radius = pair.getCircle().getRadius();
				LatLng position = pair.getCircle().getCenter();
				pair.getCircle().remove();
				Circle newCircle = mMap.addCircle(getCircleOptions(position, (float) radius, true));
				pair.setCircle(newCircle);

				break;
			}


			newFlagImageView.setPadding(0,0,0,65);
		}
	}

	/**
	 * Until userFinishedMovingNewFlag has run, this only stores the latest position. After that,
	 * it rebuilds the focused circle at newPosition in rest colours and gives the listener flag id
	 * 0, since that pair has no pin. It then resets the image padding and the finish flag.
	 */
	public void finishMovingNewFlag(LatLng newPosition) {
		this.isMoving = false;

		if (this.userFinishedMoving) {
			for (MapPinPair pair : mMapObjects) {
				if (!pair.isFocused()) {
					continue;
				}

				double radius = pair.getCircle().getRadius();
				pair.getCircle().remove();
				Circle newCircle = mMap.addCircle(getCircleOptions(newPosition, (float) radius, false));
				pair.setCircle(newCircle);

				if (mTiMapEventListener != null) {
					mTiMapEventListener.onDragEnded(0, newPosition.latitude, newPosition.longitude);
				}

				break;
			}
			newFlagImageView.setPadding(0,0,0,0);
			this.userFinishedMoving = false;
		} else {
			lastPosition = newPosition;
		}

	}

	/**
	 * The view is shown at once and is then padded by the new-flag move methods.
	 */
	public void setNewFlagImageView(ImageView newFlagImageView) {
		newFlagImageView.setVisibility(View.VISIBLE);
		this.newFlagImageView = newFlagImageView;
	}

	/**
	 * If the camera target still equals the last position seen, no further camera change will
	 * arrive, so the flag is placed right away; otherwise the next onCameraChange places it.
	 */
	public void userFinishedMovingNewFlag() {
		this.userFinishedMoving = true;
		if (lastPosition != null &&
				lastPosition.latitude == mMap.getCameraPosition().target.latitude &&
				lastPosition.longitude == mMap.getCameraPosition().target.longitude) {
			this.finishMovingNewFlag(lastPosition);
		}

	}

}
