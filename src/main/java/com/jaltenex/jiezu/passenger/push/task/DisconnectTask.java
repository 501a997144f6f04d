/*
 * A queued task that closes the manager's connection the same way disconnectToXMPP does, then
 * hands the queue to the next task.
 */
package com.jaltenex.jiezu.passenger.push.task;

import com.jaltenex.jiezu.passenger.push.XMPPManager;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import org.jivesoftware.smack.packet.Presence;

public class DisconnectTask implements Runnable {
    private final XMPPManager xmppManager;

    public DisconnectTask(XMPPManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void run() {
        LogUtil.debug("DisconnectTask.run()...");

        try {

            // Nothing is sent when not connected, but runTask in finally still runs, so the queue
            // moves on even after an error.
            if (xmppManager.isConnected()) {
                xmppManager.getConnection().removePacketListener(xmppManager.getMessagePacketListener());
                xmppManager.getConnection().sendPacket(new Presence(Presence.Type.unavailable));
                xmppManager.getConnection().disconnect();
            }

        } catch (Exception e) {
            LogUtil.error("DisconnectTask error ", e);
        } finally {
            xmppManager.runTask();
        }

        LogUtil.debug("DisconnectTask.run() done...");
    }
}
