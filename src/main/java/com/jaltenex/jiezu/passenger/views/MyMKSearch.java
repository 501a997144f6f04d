/*
 * An MKSearch subclass that keeps the listener given to init. Otherwise it hands both init and
 * reverse geocoding to the base class unchanged.
 */
package com.jaltenex.jiezu.passenger.views;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;

public class MyMKSearch extends MKSearch {
	private MKSearchListener listener;

	@Override
	public boolean init(BMapManager bMapManager,
			MKSearchListener mkSearchListener) {
		listener = mkSearchListener;
		return super.init(bMapManager, mkSearchListener);
	}

	@Override
	public int reverseGeocode(GeoPoint geoPoint) {
		return super.reverseGeocode(geoPoint);
	}
}
