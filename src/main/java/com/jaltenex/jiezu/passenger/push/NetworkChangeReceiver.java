package com.jaltenex.jiezu.passenger.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.util.LogUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private PushService pushService;

	public NetworkChangeReceiver(PushService pushService) {
		this.pushService = pushService;
	}

	/**
	 * It is only logged here; network changes do not trigger a reconnect.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.debug("NetworkChangeReceiver.onReceive()...");
	}

}
