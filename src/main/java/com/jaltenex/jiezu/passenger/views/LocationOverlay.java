/*
 * A map location overlay that passes each non-null location fix on to a MapUI listener after the
 * base overlay has handled it.
 */
package com.jaltenex.jiezu.passenger.views;

import android.content.Context;
import android.location.Location;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.jaltenex.jiezu.passenger.ui.MapUI;

public class LocationOverlay extends MyLocationOverlay {

	private MapUI.MyLocationOnChangedListener mListener;

	public LocationOverlay(Context context, MapView mapView,
			MapUI.MyLocationOnChangedListener l) {
		super(context, mapView);
		mListener = l;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The base class runs first, so the overlay processes the fix before the listener sees it.
		super.onLocationChanged(location);
		if (location != null && mListener != null)
			mListener.onLocationChanged(location);
	}
}
