/*
 * A thread that keeps calling XMPPManager.connect until the manager reports connected and
 * authenticated, polling once a second while StateUtil reports no network. It ends when it is
 * interrupted, whether that is seen at the loop top or thrown from sleep.
 */
package com.jaltenex.jiezu.passenger.push;

import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.StateUtil;

public class ReconnectionThread extends Thread {

	private final XMPPManager xmppManager;

	public ReconnectionThread(XMPPManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void run() {
		LogUtil.debug("ReconnectionThread run()...");
		
		while (true){
			try {
			if (Thread.currentThread().isInterrupted())
				break;
			else {
				LogUtil.debug("reconnection");
				//断网情况下
				while (!StateUtil.netAvailable(xmppManager.getContext())) {
					LogUtil.debug("network available...");
					Thread.sleep(1000);
				}
				// Checked after each earlier attempt; while the network is up, attempts repeat
				// with no pause between them.
				if (xmppManager.isConnected()&&xmppManager.isAuthenticate()) {
					LogUtil.error("connected && authenticated....");
					return;
				}
				try {
					xmppManager.connect();
				} catch (Exception e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
			} catch (InterruptedException e) {
				LogUtil.warn(e.getMessage(), e);
				break;
			}
		}
		LogUtil.error("ReconnectionThread done...");
	}
}
