// Stand-in for the Baidu map SDK's MKBusLineResult: only passed to MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKBusLineResult {
}
