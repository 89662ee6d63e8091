package com.brinomex.mapmodule.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinomex.mapmodule.android.FSMapView.Constants.FlagType;
import com.brinomex.mapmodule.android.FSMapView.Constants.PinType;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map wrapped in a MapWrapperLayout, with the new-flag image over its centre. The image stays
 * hidden until FSMapView.setNewFlagImageView shows it.
 */
public class DraggableMapFragment extends SupportMapFragment {

	private MapWrapperLayout mMapWrapperLayout;
	private MapWrapperLayout.OnDragListener mOnDragListener;
	private ImageView mNewFlagImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);

		mMapWrapperLayout = new MapWrapperLayout(getActivity());
		mMapWrapperLayout.addView(mapView);
		mMapWrapperLayout.setOnDragListener(mOnDragListener);

		mNewFlagImage = new ImageView(getActivity());
		mNewFlagImage.setImageResource(ResourceHelper.getDrawableResourceId(FlagType.FLAG_BLUE, PinType.PIN_DISABLED));
		mNewFlagImage.setVisibility(View.GONE);
		mMapWrapperLayout.addView(mNewFlagImage, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		return mMapWrapperLayout;
	}

	/**
	 * May be called before the view exists; the listener is then set when it is created.
	 */
	public void setOnDragListener(MapWrapperLayout.OnDragListener onDragListener) {
		mOnDragListener = onDragListener;
		if (mMapWrapperLayout != null) {
			mMapWrapperLayout.setOnDragListener(onDragListener);
		}
	}

	/**
	 * Null until the fragment's view has been created.
	 */
	public ImageView getNewFlagImage() {
		return mNewFlagImage;
	}
}
