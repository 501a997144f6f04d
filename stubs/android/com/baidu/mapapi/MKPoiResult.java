// Stand-in for the Baidu map SDK's MKPoiResult: the places a keyword search found.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {

	private ArrayList<MKPoiInfo> pois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}
}
