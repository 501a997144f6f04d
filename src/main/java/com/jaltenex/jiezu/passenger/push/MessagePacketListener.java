/*
 * Handles packets that Smack delivers to this listener. A Ping is answered with a Pong over the
 * manager's connection. A Message is rebroadcast inside this app as an Intent carrying to, from,
 * subject and body. Other packet types are ignored.
 */
package com.jaltenex.jiezu.passenger.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaltenex.jiezu.passenger.util.LogUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessagePacketListener implements PacketListener {

	private Context mContext;

	private XMPPManager mXmppManager;

	public MessagePacketListener(Context context, XMPPManager manager) {
		mContext = context;
		mXmppManager = manager;
	}

	// 接收处理来自服务端的消息
	public void processPacket(Packet packet) {
		if (packet == null) {
			LogUtil.debug("==> Packet is null");
		} else if (packet instanceof Ping) {// Ping包的处理方法
			Pong pong = new Pong();
			String from = packet.getFrom();
			String to = packet.getTo();

			// The Pong swaps sender and recipient and reuses the Ping's packet ID, so the reply
			// can be matched to its request.
			pong.setTo(from);
			pong.setFrom(to);
			pong.setPacketID(packet.getPacketID());
			mXmppManager.getConnection().sendPacket(pong);
		} else if (packet instanceof Message) {
			Message message = (Message) packet;
			String to = message.getTo();
			String from = message.getFrom();
			String subject = message.getSubject();
			String body = message.getBody();

			Intent intent = new Intent("com.jaltenex.push.ACTION_MESSAGE_RECEIVED");
			// Delivery is limited to receivers in this app's package.
			intent.setPackage(mContext.getPackageName());

			intent.putExtra("to", to);
			intent.putExtra("from", from);
			intent.putExtra("subject", subject);
			intent.putExtra("body", body);

			mContext.sendBroadcast(intent);

			// Log.i rejects a null msg, and a message may come without a body.
			Log.i("TAG", String.valueOf(body));

		}

	}
}
