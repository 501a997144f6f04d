// Stand-in for the Baidu map SDK's OverlayItem: a point with a title, a snippet and an optional marker.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	/** Read by ItemizedOverlay when it draws the item; null means the overlay's default marker. */
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.mPoint = point;
		this.mTitle = title;
		this.mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
