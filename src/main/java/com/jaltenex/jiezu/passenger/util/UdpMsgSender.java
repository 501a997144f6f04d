/*
 * Sends a string as one UDP datagram to the UDP host and port held in a LocationServerModel. Each
 * call opens a fresh socket, sends the datagram and closes the socket. Failures are printed and
 * not passed to the caller.
 */
package com.jaltenex.jiezu.passenger.util;

import android.content.Context;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 *  UDP消息发送器
 * 
 */
public class UdpMsgSender {
	private LocationServerModel mServer;
	private Context mContext;

	/**
	 * 构造函数，注意内部引用，要防止内存泄漏
	 * 
	 * @param server
	 *            服务器信息，必须是有效的
	 * @param context
	 *            上下文
	 */
	public UdpMsgSender(LocationServerModel server, Context context) {
		this.mServer = server;
		this.mContext = context;
	}

	public void send(String msg) {
		// Returns without sending when there is no network, no server model, an empty or null UDP
		// host, or a port of -1.
		if (!StateUtil.netAvailable(mContext) || mServer == null
				|| mServer.udpServer == null || "".equals(mServer.udpServer)
				|| mServer.udpServerPort == -1) {

			return;
		}

		DatagramSocket s = null;
		try {
			// An unbound DatagramSocket takes any free local port.
			s = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		InetAddress serverAddress = null;
		try {
			serverAddress = InetAddress.getByName(mServer.udpServer);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// getBytes encodes with the platform default charset.
		byte[] msgByte = msg.getBytes();
		DatagramPacket p = new DatagramPacket(msgByte, msgByte.length, serverAddress,
				mServer.udpServerPort);
		// The finally block closes the socket after every send attempt, successful or not.
		if (s != null)
			try {
				s.send(p);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				s.close();
			}
	}
}
