// Stand-in for the Baidu map SDK's MKSuggestionResult: only passed to MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
