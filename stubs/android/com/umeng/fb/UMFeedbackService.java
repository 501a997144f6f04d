// Stand-in for the Umeng feedback SDK's UMFeedbackService: keeps the listener and contact map and logs each call; no feedback screen opens.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {

	private static final String TAG = "UMFeedbackService";

	private static FeedBackListener feedBackListener;
	private static Map<String, String> contactMap;

	public static void setFeedBackListener(FeedBackListener listener) {
		feedBackListener = listener;
		Log.d(TAG, "setFeedBackListener " + listener);
	}

	public static void setContactMap(Map<String, String> map) {
		contactMap = map;
		Log.d(TAG, "setContactMap " + map);
	}

	public static void openUmengFeedbackSDK(Context context) {
		Log.d(TAG, "openUmengFeedbackSDK from "
				+ (context == null ? "null" : context.getClass().getSimpleName()));
	}

	public static void setGoBackButtonVisible() {
		Log.d(TAG, "setGoBackButtonVisible");
	}
}
