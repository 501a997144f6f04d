/*
 * Background thread that restores the manager's connection. It sleeps while connected, then polls
 * once a second until the network is available, calls XMPPManager.connect, and repeats. Connect
 * errors are logged and the loop tries again. An interrupt ends the thread, including the one
 * loginToXMPP sets on a 401 failure.
 */
package com.jaltenex.jiezu.passenger.push.task;

import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.push.XMPPManager;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.StateUtil;

public class XMPPConnectionMonitor extends Thread {

    private Object lock = new Object();

    private XMPPManager xmppManager;

    public XMPPConnectionMonitor(XMPPManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void run() {
        LogUtil.debug("XMPPConnectionMonitor run...");

        try {
            while (!isInterrupted()) {
                while (xmppManager.isConnected()) {
                    // The interval is in seconds: an interval of 30 gives a 30000 ms sleep between
                    // checks.
                    sleep(Constants.TIMER.XMPP_CONNECTION_MONITOR_INTERVAL * 1000);
                }

                while (!StateUtil.netAvailable(xmppManager.getContext())) {
                    LogUtil.debug("network is not available...");
                    sleep(1 * 1000);
                }

                // This lock belongs to this monitor only; connect itself is synchronized on the
                // manager, which keeps calls from other threads one at a time.
                synchronized (lock) {
                    try {
                        xmppManager.connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.error(e.getMessage(), e);
                    }
                }

            }
        } catch (InterruptedException e) {
            // Thrown by any sleep once the thread is interrupted, which ends the loop. A flag set
            // during connect is caught instead by the loop test.
            LogUtil.error(e.getMessage(), e);
        }

        LogUtil.debug("XMPPConnectionMonitor done...");
    }
}
