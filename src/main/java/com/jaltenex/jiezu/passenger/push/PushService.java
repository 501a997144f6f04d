/*
 * Android service that drives the push connection. Each start command carries a CMD extra and is
 * handed to XMPPManager.submitTask as a task. Starting registers a connectivity receiver, connects
 * and starts the connection monitor. Destruction unregisters the receiver and stops the
 * connection, the monitor and the reconnection thread. NetworkChangeReceiver calls connect and
 * disconnect on this service.
 */
package com.jaltenex.jiezu.passenger.push;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

public class PushService extends Service {

	private XMPPManager xmppManager;
	//监听网络变化的广播接收器
	private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver(this);

	@Override
	public void onCreate() {
		//调用了父类的onCreate 方法
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// Set on every command, before any branch or later connect/disconnect call uses it.
		xmppManager = XMPPManager.getInstance(this);
		if (intent != null) {
			// This is -1 when the extra is absent, which falls to default and does nothing.
			int cmd = intent.getIntExtra("CMD", -1);
			LogUtil.debug("onStartCommand " + cmd);

			switch (cmd) {
				// START and CONNECT both run the same start().
				case Constants.SERVICE_STATUS.START: {
					xmppManager.submitTask(new Runnable() {
						public void run() {
							start();
						}
					});
				}
				break;

				case Constants.SERVICE_STATUS.CONNECT: {
					xmppManager.submitTask(new Runnable() {
						public void run() {
							start();
						}
					});
				}
				break;

				// Unlike stop(), this leaves the reconnection thread and the receiver alone.
				case Constants.SERVICE_STATUS.DISCONNECT: {
					xmppManager.submitTask(new Runnable() {
						public void run() {
							xmppManager.disconnect();
							xmppManager.stopXMPPConnectionMonitor();
						}
					});
				}
				break;
				default:
					break;
			}

		}

		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above skips.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}

	private void start() {
		LogUtil.debug("PushService.start()...");
		// Register connectivity change receiver
		IntentFilter intentFilter = new IntentFilter();
		// Add action to be notified about network status
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkChangeReceiver, intentFilter);

		// A connect failure is only logged; the monitor below still starts.
		try {
			// Try to connect to the XMPP server
			xmppManager.connect();
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		}

		xmppManager.startXMPPConnectionMonitor();
	}

	private void stop() {
		LogUtil.debug("PushService.stop()...");
		// Unregister connectivity change reciever
		try {
			// unregisterReceiver throws if the receiver was never registered, as when start never
			// ran; that is caught and logged.
			unregisterReceiver(networkChangeReceiver);
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		}

		// Disconnect from the XMPP server
		xmppManager.disconnect();
		xmppManager.stopXMPPConnectionMonitor();
		xmppManager.stopReconnectionThread();
	}

	/**
	 * 断开连接.
	 */
	public void disconnect() {
		// This only drops the connection; the monitor and receiver stay active.
		xmppManager.submitTask(new Runnable() {
			public void run() {
				xmppManager.disconnect();
			}
		});

	}

	/**
	 * 连接.
	 */
	public void connect() {
		xmppManager.submitTask(new Runnable() {
			public void run() {
				try {
					xmppManager.connect();
				} catch (Exception e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
		});
	}

}
