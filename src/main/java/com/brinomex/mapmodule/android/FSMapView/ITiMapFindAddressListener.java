/*
 * Receives the list of result maps from an asynchronous address search.
 */
package com.brinomex.mapmodule.android.FSMapView;

import java.util.ArrayList;
import java.util.HashMap;

public interface ITiMapFindAddressListener {
	public void onSearchAddressEnd(ArrayList<HashMap<String, ?>> addresses);
}
