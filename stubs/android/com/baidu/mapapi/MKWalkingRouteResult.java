// Stand-in for the Baidu map SDK's MKWalkingRouteResult: only passed to MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
