/*
 * Umeng feedback callback. On submit it sets the contact map to the signed-in passenger's mobile
 * number under the key 电话. On reset it does nothing.
 */
package com.jaltenex.jiezu.passenger.listener;

import android.app.Activity;

import com.jaltenex.jiezu.passenger.ui.MApp;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.util.HashMap;
import java.util.Map;

public class MyFeedbackListener implements FeedBackListener {

    @Override
    public void onSubmitFB(Activity activity) {
        Map<String, String> map = new HashMap<String, String>();
        // Needs the activity's Application to be MApp, with passenger info already loaded.
        map.put("电话",((MApp) activity.getApplication()).getPassengerInfo().mobile);
        UMFeedbackService.setContactMap(map);
    }

    @Override
    public void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap) {
    }

}
