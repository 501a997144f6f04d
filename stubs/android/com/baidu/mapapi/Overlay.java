// Stand-in for the Baidu map SDK's Overlay: a layer that MapView draws over the map.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Called by MapView.dispatchDraw for each overlay in getOverlays(), shadow always false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Nothing in these stubs calls onTap, unlike the SDK, where a tap on the map reaches it.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
