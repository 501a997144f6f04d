/*
 * A queued task that logs in on an already connected manager, using the credentials it was given
 * when it was queued, then starts the next queued task through runTask. It differs from
 * XMPPManager.loginToXMPP in several ways. Its listener filter passes only messages, it sends no
 * broadcast and registers no ping provider, and on a 401 it neither stops threads nor rethrows.
 */
package com.jaltenex.jiezu.passenger.push.task;

import com.jaltenex.jiezu.passenger.push.XMPPManager;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class LoginTask implements Runnable {

    private final XMPPManager xmppManager;

    private final ConnectionListener connectionListener;

    private final String username;

    private final String password;

    public LoginTask(XMPPManager xmppManager, ConnectionListener connectionListener, String username, String password) {
        this.xmppManager = xmppManager;
        this.connectionListener = connectionListener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        LogUtil.debug("LoginTask.run()...");

        try {
            if (xmppManager.isConnected()) {
                if (!xmppManager.isAuthenticate()) {
                    // authentication hasn't happen, so login
                    LogUtil.debug("username = " + username);
                    LogUtil.debug("password = ******");

                    // Empty credentials skip the login; the finally block still moves the queue
                    // on.
                    if (username != null && !username.equals("") && password != null && !password.equals("")) {

                        xmppManager.getConnection().login(username, password);

                        xmppManager.getConnection().sendPacket(new Presence(Presence.Type.available));

                        LogUtil.debug("XMPP login successfully");
                        // Only Message packets reach the listener; presence and IQ packets are
                        // filtered out.
                        PacketFilter filter = new PacketTypeFilter(Message.class);
                        PacketListener packetListener = xmppManager.getMessagePacketListener();
                        xmppManager.getConnection().addPacketListener(packetListener, filter);
                    }

                } else {
                    LogUtil.debug("XMPP login already...");
                }
            } else {
                LogUtil.error("XMPP not connect to server yet!");
            }
        } catch (Exception e) {
            // All failures end here and none is rethrown. A 401 returns early, skipping the final
            // log line, and others fall through to it.
            LogUtil.error("XMPP login failed !", e);

            String errorMsg = e.getMessage();
            if (errorMsg != null) {
                final String USER_NOT_FOUND_ERROR_CODE = "401"; // 401 means user not found
                if (errorMsg.contains(USER_NOT_FOUND_ERROR_CODE)) {
                    LogUtil.error(username + " not found !");
                    return;
                }
            }
        } finally {
            // Runs even after the early return, so the queue always moves on.
            xmppManager.runTask();
        }

        LogUtil.debug("LoginTask.run() done...");
    }
}
