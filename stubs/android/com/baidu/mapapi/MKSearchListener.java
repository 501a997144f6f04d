// Stand-in for the Baidu map SDK's MKSearchListener: the answers of MKSearch, called on the main thread.
package com.baidu.mapapi;

/**
 * error is 0 on success; on failure it is non-zero and the result is null.
 */
public interface MKSearchListener {

	void onGetPoiResult(MKPoiResult result, int type, int error);

	void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

	void onGetAddrResult(MKAddrInfo result, int error);

	void onGetBusDetailResult(MKBusLineResult result, int error);

	void onGetSuggestionResult(MKSuggestionResult result, int error);

	void onGetRGCShareUrlResult(String url, int error);

	void onGetPoiDetailSearchResult(int type, int error);
}
