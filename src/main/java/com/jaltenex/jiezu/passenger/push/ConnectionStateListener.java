/*
 * Reacts to Smack connection events for an XMPPManager. Most callbacks only log. When the
 * connection closes on an error, the listener broadcasts an action and then either stops the
 * connection, posts a notification, or starts reconnecting. An error whose message contains
 * "conflict" is treated as a user conflict, and no reconnection is started for it.
 */
package com.jaltenex.jiezu.passenger.push;

import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.ui.MapUI;
import com.jaltenex.jiezu.passenger.ui.R;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import org.jivesoftware.smack.ConnectionListener;

public class ConnectionStateListener implements ConnectionListener {

	private final Context mContext;

	private final XMPPManager xmppManager;

	public ConnectionStateListener(XMPPManager xmppManager, Context context) {
		this.xmppManager = xmppManager;
		this.mContext = context;
	}

	public void connectionClosed() {
		LogUtil.debug("ConnectionStateListener.connectionClosed()...");
	}

	public void connectionClosedOnError(Exception e) {
		LogUtil.debug("ConnectionStateListener.connectionClosedOnError()...", e);

		String msg = e.getMessage();

		// Sent on every error close, before the conflict check, so receivers learn of the drop
		// whichever branch follows.
		Intent intent = new Intent("com.jaltenex.push.ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR");
		mContext.sendBroadcast(intent);

		if (msg != null && msg.contains("conflict")) {

			// In the background, the connection, its monitor and the reconnection thread are
			// stopped and a conflict action is broadcast. In the foreground, only a notification
			// opening MapUI is posted.
			if (!Utils.isAppRunsOnForeground(mContext)) {

				xmppManager.disconnect();
				xmppManager.stopXMPPConnectionMonitor();
				xmppManager.stopReconnectionThread();

				Intent actionIntent = new Intent("com.jaltenex.push.ACTION_XMPP_USER_CONFLICT");
				mContext.sendBroadcast(actionIntent);

			} else {
				NotifyUtils nu = new NotifyUtils(mContext);
				Intent in = new Intent(mContext, MapUI.class);
				in.putExtra("NOTIFICATION_MESSAGE", "user_conflict_notification");
				// A per-call action keeps this Intent distinct, so an older PendingIntent is not
				// matched.
				in.setAction(System.currentTimeMillis() + "");
				nu.notify(mContext.getString(R.string.user_logon_other_device), mContext.getString(R.string.system_notify), R.drawable.icon_36x36, in);
			}
		} else {
			// Any other error, including one with a null message, starts reconnecting.
			xmppManager.startReconnectionThread();
		}

	}

	public void reconnectingIn(int seconds) {
		LogUtil.debug("ConnectionStateListener.reconnectingIn()...");
	}

	public void reconnectionSuccessful() {
		LogUtil.debug("ConnectionStateListener.reconnectionSuccessful()...");
	}

	public void reconnectionFailed(Exception e) {
		LogUtil.debug("ConnectionStateListener.reconnectionFailed()...");
	}

}
