/* Stand-in for Google Play services' SupportMapFragment (outside code, not served by any registry):
 * a support Fragment whose view is a plain map surface; the GoogleMap drawn on it exists once that view does. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View surface = new View(getActivity()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true; // the map takes every gesture that starts on it
			}
		};
		surface.setBackgroundColor(0xFFE5E3DF);
		map = new GoogleMap(surface);
		return surface;
	}

	/** Null until the fragment's view has been created. */
	public final GoogleMap getMap() {
		return map;
	}
}
