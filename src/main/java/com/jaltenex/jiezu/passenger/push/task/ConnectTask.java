/*
 * A Runnable holding the XMPPManager it was built with; XMPPManager.submitConnectTask queues one
 * through addTask.
 */
package com.jaltenex.jiezu.passenger.push.task;

import com.jaltenex.jiezu.passenger.push.XMPPManager;

public class ConnectTask implements Runnable {

    private final XMPPManager xmppManager;

    public ConnectTask(XMPPManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void run() {
    }
}
