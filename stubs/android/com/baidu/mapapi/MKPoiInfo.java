// Stand-in for the Baidu map SDK's MKPoiInfo: one place found by a search.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public GeoPoint pt;
}
