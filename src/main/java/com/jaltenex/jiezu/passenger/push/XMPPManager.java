/*
 * Owns one XMPP connection per process and the threads that keep it up. connect runs connectToXMPP
 * and then loginToXMPP. The XMPPConnectionMonitor thread calls connect whenever the connection is
 * down and the network is available. loginToXMPP stops that monitor and the ReconnectionThread
 * when login fails with a 401. Queued tasks go through addTask, which hands the executor a queued
 * task only after the previous one calls runTask. Messages are sent on that same single executor
 * thread, and changes in connection state are announced to other components by broadcast Intents.
 */
package com.jaltenex.jiezu.passenger.push;

import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.push.task.ConnectTask;
import com.jaltenex.jiezu.passenger.push.task.LoginTask;
import com.jaltenex.jiezu.passenger.push.task.XMPPConnectionMonitor;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;
import com.jaltenex.jiezu.passenger.util.ServerDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;

public class XMPPManager {

    private Context context;
    /**
     * Server address, read again from the database on each connectToXMPP that actually connects.
     */
    private LocationServerModel server;

    /**
     * connection to xmpp server
     */
    private XMPPConnection connection;
    /**
     * monitor the connection state and reconnection after connection is down
     */
    private XMPPConnectionMonitor monitor;

    private ReconnectionThread reconnectionThread;
    private ConnectionListener connectionListener;
    private MessagePacketListener messagePacketListener;

    /**
     * Tasks waiting for the running one to finish, head first; it is also the lock that guards
     * running.
     */
    private List<Runnable> taskList;
    /**
     * True from the moment a task is handed to the executor until that task calls runTask and
     * finds the queue empty.
     */
    private boolean running;
    private ExecutorService executorService;
    private PropertyConfig mPropertyConfig;

    /**
     * A LOGIN_ID of 42 gives the username "passenger_42" and, through getPassword, the password
     * "42".
     */
    public String getUsername() {

        return  "passenger_" + mPropertyConfig.getInt("LOGIN_ID");
    }
    public Context getContext() {
        return context;
    }

    public String getPassword() {
        return String.valueOf(mPropertyConfig.getInt("LOGIN_ID"));
    }

    private static XMPPManager instance = null;

    public static Object object = new Object();

    /**
     * Private, so instances come only from getInstance. The listeners and the monitor get this
     * manager so they can call back into it.
     */
    private XMPPManager(Context context) {
        this.context = context;
        this.taskList = new ArrayList<Runnable>();
        this.executorService = Executors.newSingleThreadExecutor(); // 创建单线程执行
        this.reconnectionThread = new ReconnectionThread(this);
        this.messagePacketListener = new MessagePacketListener(context, this);
        this.mPropertyConfig = new PropertyConfig(context, "LOGIN_INFO");
        this.monitor = new XMPPConnectionMonitor(this);
        this.connectionListener = new ConnectionStateListener(this, context);

    }

    /**
     * Creates the manager on the first call and returns that same one afterwards; the context
     * passed on later calls is not used.
     */
    public static XMPPManager getInstance(Context context) {

        if (instance == null) {
            instance = new XMPPManager(context);
        }

        return instance;
    }

    /**
     * False until connectToXMPP has stored a connection, and false again whenever that connection
     * drops.
     */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    // getter method
    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public MessagePacketListener getMessagePacketListener() {
        return messagePacketListener;
    }

    /**
     * Called by a task when it ends. If the queue has tasks, it submits the head and keeps running
     * true; otherwise it clears running so the next addTask submits directly. Example: with A
     * running and B and C queued, A's call submits B and leaves C waiting.
     */
    public void runTask() {

        synchronized (taskList) {
            running = false;
            if (!taskList.isEmpty()) {
                LogUtil.debug("XMPPManager.runTask()...");
                Runnable runnable = taskList.get(0);
                submitTask(runnable);
                taskList.remove(0);
                running = true;
            }
        }
    }

    /**
     * Drops only the waiting tasks; the task already running and the running flag are left as they
     * are.
     */
    public void clearTask() {
        synchronized (taskList) {
            taskList.clear();
        }
    }

    // add task method
    public void addTask(Runnable runnable) {

        LogUtil.debug("XMPPManager.addTask()...");

        synchronized (taskList) {
            // Submits at once only when nothing is queued or running; otherwise the task waits
            // until runTask reaches it.
            if (taskList.isEmpty() && !running) {
                LogUtil.debug("task is empty");
                running = true;
                submitTask(runnable);
            } else {
                LogUtil.debug("task is not empty");
                taskList.add(runnable);
            }
        }

    }

    /**
     * Both login paths check isConnected before calling this.
     */
    public boolean isAuthenticate() {
        return connection.isAuthenticated();
    }

    /* XMPP connect and login method */

    // The monitor, the ReconnectionThread and the service all call this: one at a time, or two
    // connections log in with the same resource and the server ends the first with a conflict.
    public synchronized void connect() throws Exception {
        connectToXMPP();
        loginToXMPP();
    }

    public void disconnect() {
        disconnectToXMPP();
    }

    private void submitConnectTask() {
        addTask(new ConnectTask(this));
    }

    /**
     * The credentials are read now, when the task is queued, not when it runs.
     */
    private void submitLoginTask() {
        addTask(new LoginTask(this, connectionListener, getUsername(), getPassword()));
    }

    /**
     * Returns null and runs nothing when the task is null or the executor is shut down or
     * terminated.
     */
    public Future submitTask(Runnable runnable) {
        Future future = null;
        if (runnable != null) {
            if (!executorService.isShutdown() && !executorService.isTerminated()) {
                future = executorService.submit(runnable);
            }
        }
        return future;
    }

    /**
     * Does nothing while the thread is alive; otherwise it starts the thread, first replacing it
     * if it has already run.
     */
    public void startReconnectionThread() {
        synchronized (reconnectionThread) {
            if (reconnectionThread.isAlive())
                return;
            // A thread runs once: a later reconnect needs a new one.
            if (reconnectionThread.getState() != Thread.State.NEW)
                reconnectionThread = new ReconnectionThread(this);
            reconnectionThread.setName("ReconnectionThread");
            reconnectionThread.start();
        }
    }

    /**
     * Only sets the interrupt flag; how the thread reacts depends on ReconnectionThread's own run.
     */
    public void stopReconnectionThread() {
        synchronized (reconnectionThread) {
            if (!reconnectionThread.isInterrupted()) {
                reconnectionThread.interrupt();
            }
        }
    }

    public void startXMPPConnectionMonitor() {
        synchronized (monitor) {
            // A monitor that has started (running, sleeping or ended) can't be started again.
            if (monitor.getState() != Thread.State.NEW) {
                // Only an ended monitor is replaced. A live one is left alone, so a second call
                // never starts a second monitor.
                if (monitor.getState() == Thread.State.TERMINATED) {
                    monitor = new XMPPConnectionMonitor(this);
                    monitor.setName("XMPPConnectionMonitor");
                    monitor.start();
                }
            } else {
                monitor.setName("XMPPConnectionMonitor");
                monitor.start();
            }
        }
    }

    /**
     * The monitor tests this flag at the top of its loop, and its sleep throws on it, so the
     * thread ends at its next pass.
     */
    public void stopXMPPConnectionMonitor() {
        synchronized (monitor) {
            if (!monitor.isInterrupted()) {
                monitor.interrupt();
            }
        }
    }


    /* create chat and send message to the server */

    public Chat createChat(String to) {
        // Returns null when not connected. The chat gets no listener of its own, so incoming
        // packets reach the code only through the packet listener added at login.
        LogUtil.debug("XMPPManager.createChat()...");
        LogUtil.debug("to = " + to);

        Chat chat = null;
        if (isConnected()) {
            chat = connection.getChatManager().createChat(to, null);
        }


        return chat;
    }

    // 发送消息
    public void sendMessage(final Chat chat, String body, String subject) {
        LogUtil.debug("XMPPManager.sendMessage()...");
        LogUtil.debug("body = " + body);

        // The message is built on the caller's thread and sent on the executor thread, so the
        // caller never waits on the network. It skips the task queue and is dropped silently if
        // the executor is shut down. Send failures are only logged.
        final Message message = new Message();
        message.setBody(body);
        message.setSubject(subject);
        submitTask(new Runnable() {

            @Override
            public void run() {
                try {
                    chat.sendMessage(message);
                } catch (XMPPException e) {
                    LogUtil.error("has an error on send message , cause by : " + e.getMessage(), e);
                }
            }
        });
    }

    /* XMPP connect and login */
    public void connectToXMPP() throws Exception {
        // Does nothing when already connected. Otherwise it broadcasts the reconnect action, reads
        // the server address, connects and adds the connection listener. Any failure is logged and
        // rethrown, so connect skips the login and the caller decides whether to retry.
        try {
            if (!isConnected()) {

                // 发送通知XMPP重新连接
                Intent intent = new Intent("com.jaltenex.push.ACTION_XMPP_RECONNECT");
                getContext().sendBroadcast(intent);

                // Create a connection
                ServerDatabaseAdapter serverDatabaseAdapter = new ServerDatabaseAdapter(getContext());
                serverDatabaseAdapter.open();
                server = serverDatabaseAdapter.getServerInfo();
                serverDatabaseAdapter.close();

                if (server == null) {
                    LogUtil.error("XMPP connect error, server is null");
                }

                LogUtil.debug("XMPPManager ==> xmppServer = " + server.xmppServer + " , xmppPort = " + server.xmppServerPort);

                // Presence on connect is off because loginToXMPP sends it after login. Smack's own
                // reconnection is off because the monitor and ReconnectionThread handle
                // reconnects.
                ConnectionConfiguration config = new ConnectionConfiguration(server.xmppServer, server.xmppServerPort);
                config.setSendPresence(false);
                config.setDebuggerEnabled(true);
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                config.setSASLAuthenticationEnabled(false);
                config.setCompressionEnabled(false);
                config.setReconnectionAllowed(false);

                XMPPConnection connection = new XMPPConnection(config);
                // Stored before connect, so if connect fails, isConnected reports this connection
                // as down and the next call builds a new one.
                setConnection(connection);

                // Connect to the server
                connection.connect();

                if (getConnectionListener() != null) {
                    connection.addConnectionListener(getConnectionListener());
                }

                LogUtil.debug("XMPP connected successfully！");
            } else {
                LogUtil.debug("XMPP connect already!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(e.getMessage(), e);
            throw e;
        }

        LogUtil.debug("XMPP connect done...");
    }

    public void loginToXMPP() throws Exception {

        // Logs in only when connected and not yet authenticated. A connection that is already
        // authenticated still gets the success broadcast, so receivers hear of every completed
        // connect.
        try {
            if (isConnected()) {
                if (!isAuthenticate()) {
                    // authentication hasn't happen, so login
                    LogUtil.debug("username = " + getUsername());
                    LogUtil.debug("password = ******");

                    // Empty credentials skip the login with no broadcast and no error.
                    if (getUsername() != null && !getUsername().equals("") && getPassword() != null && !getPassword().equals("")) {

                        getConnection().login(getUsername(), getPassword());

                        getConnection().sendPacket(new Presence(Presence.Type.available)); // 设置在线状态
                        // 发送通知XMPP重连接并登录成功
                        Intent intent = new Intent("com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED");
                        getContext().sendBroadcast(intent);

                        LogUtil.debug("XMPP login successfully");

                        // A filter on Packet matches every packet, so the listener sees messages,
                        // presence and IQs alike.
                        PacketFilter filter = new PacketTypeFilter(Packet.class);

                        PacketListener packetListener = getMessagePacketListener();
                        getConnection().addPacketListener(packetListener, filter);

                        // Registers the ping IQ parser in the process-wide ProviderManager, again
                        // on every successful login.
                        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

                    }

                } else {
                    LogUtil.debug("XMPP login already...");

                    // 发送通知XMPP重连接并登录成功
                    Intent intent = new Intent("com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED");
                    getContext().sendBroadcast(intent);
                }
            } else {
                LogUtil.error("XMPP not connect to server yet!");
            }
        } catch (Exception e) {
            LogUtil.error("XMPP login failed !", e);
            String errorMsg = e.getMessage();
            if (errorMsg != null) {

                final String USER_NOT_FOUND_ERROR_CODE = "401"; // 401 means user not found
                // A message containing "401" ends retrying: both threads are stopped and the
                // exception is swallowed, so connect returns normally. Any other failure is
                // rethrown.
                if (errorMsg.contains(USER_NOT_FOUND_ERROR_CODE)) {
                    LogUtil.error(getUsername() + " not found !");
                    stopXMPPConnectionMonitor();
                    stopReconnectionThread();
                    return;
                }
            }

            throw e;
        }

        LogUtil.debug("XMPP Login done...");
    }

    /**
     * Removes the listener, marks the user unavailable and then closes. It does nothing when not
     * connected, and errors are logged, not thrown.
     */
    private void disconnectToXMPP() {

        LogUtil.debug("disconnectToXMPP");

        try {

            if (isConnected()) {
                getConnection().removePacketListener(getMessagePacketListener());
                getConnection().sendPacket(new Presence(Presence.Type.unavailable));
                getConnection().disconnect();
            }

        } catch (Exception e) {
            LogUtil.error("DisconnectTask error ", e);
        }

        LogUtil.debug("disconnectToXMPP done...");
    }

}
