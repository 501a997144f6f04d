/*
 * Passes connectivity broadcasts to a PushService: it connects when StateUtil reports a network
 * and disconnects otherwise, and PushService queues both calls as tasks.
 */
package com.jaltenex.jiezu.passenger.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.StateUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private PushService pushService;

	public NetworkChangeReceiver(PushService pushService) {
		this.pushService = pushService;
	}

	/**
	 * Connects when a network is back and disconnects when it is gone.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.debug("NetworkChangeReceiver.onReceive()...");
		// This runs on every connectivity broadcast, so connect can be requested several times
		// while online.
		if (StateUtil.netAvailable(context)) {
			pushService.connect();
		} else {
			pushService.disconnect();
		}
	}

}
