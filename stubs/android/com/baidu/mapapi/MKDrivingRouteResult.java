// Stand-in for the Baidu map SDK's MKDrivingRouteResult: only passed to MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
