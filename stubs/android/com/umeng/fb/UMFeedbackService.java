// Stand-in for the Umeng feedback SDK's UMFeedbackService: keeps the listener and contact map;
// openUmengFeedbackSDK shows a plain feedback form (a text box and a send button, built in code).
// Send tells the listener (onSubmitFB), then "sends" the text with the contact map by logging both:
// the vendor's feedback server is not rebuilt.
package com.umeng.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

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

	public static void openUmengFeedbackSDK(final Context context) {
		Log.d(TAG, "openUmengFeedbackSDK from "
				+ (context == null ? "null" : context.getClass().getSimpleName()));
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (feedBackListener != null) {
							feedBackListener.onSubmitFB((Activity) context);
						}
						Log.i(TAG, "feedback sent: " + text.getText() + " contact: " + contactMap);
					}
				}).show();
	}

	public static void setGoBackButtonVisible() {
		Log.d(TAG, "setGoBackButtonVisible");
	}
}
