/*
 * Serializable server settings: main and secondary HTTP hosts and ports, UDP and XMPP endpoints,
 * and a button value with getter and setter. toString shows the main server URL.
 */
package com.jaltenex.jiezu.passenger.model;

public class LocationServerModel implements IModelBean {

    private static final long serialVersionUID = 1L;

    public String serverName;
    public int button = 0;
    public String mainServer;// 表示主服务器的地址
    public String secondaryServer;// 表示备份服务器的地址
    public int mainServerPort;// 表示主服务器的端口号
    public int secondaryServerPort;// 表示备份服务器的端口号
    public String udpServer;
    public int udpServerPort = -1;
    public String xmppServer;
    public int xmppServerPort;

    public LocationServerModel() {

    }

    public String getMainServerURL() {
        // Joins scheme, host and port. An unset host appears as the text null, and an unset port
        // as 0.
        return "http://" + mainServer + ":" + mainServerPort;
    }

    public String getSecondaryServerURL() {
        return "http://" + secondaryServer + ":" + secondaryServerPort;
    }

    @Override
    public String toString() {
        return getMainServerURL();
    }

    public int getButton() {
        return button;
    }

    public void setButton(int button) {
        this.button = button;
    }

}
