/*
 * Sends commands to PushService by an Intent action limited to this app's package. Start, connect
 * and disconnect pass a CMD extra through startService, and stopService stops the service. Calls
 * return at once, and because each one sends from its own new thread, two calls made back to back
 * may reach the service in either order.
 */
package com.jaltenex.jiezu.passenger.push;

import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.model.Constants;

public class ServiceManager {

	private final Context mContext;

	public ServiceManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Starts the service through its action, limited to this package; it takes effect only if the
	 * manifest declares the action. Each call spawns a short-lived thread just to send the Intent.
	 */
	public void startService() {
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.jaltenex.jiezu.passenger.push.PUSHSERVICE");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("CMD", Constants.SERVICE_STATUS.START);
				mContext.startService(intent);
			}
		}).start();
	}

	/**
	 * Carries no CMD; PushService.onDestroy then unregisters the receiver and drops the
	 * connection.
	 */
	public void stopService() {
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.jaltenex.jiezu.passenger.push.PUSHSERVICE");
				intent.setPackage(mContext.getPackageName());
				mContext.stopService(intent);
			}
		}).start();
	}
	
	/**
	 * CONNECT runs the same start() in PushService as START.
	 */
	public void connectToXMPP() {
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.jaltenex.jiezu.passenger.push.PUSHSERVICE");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("CMD", Constants.SERVICE_STATUS.CONNECT);
				mContext.startService(intent);
			}
		}).start();
	}

	public void disconnectXMPP() {
		new Thread(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.jaltenex.jiezu.passenger.push.PUSHSERVICE");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("CMD", Constants.SERVICE_STATUS.DISCONNECT);
				mContext.startService(intent);
			}
		}).start();
	}
	
}
