/*
 * Parses any IQ it is registered for into an empty Ping, ignoring its XML; MessagePacketListener
 * then answers the Ping.
 */
package com.jaltenex.jiezu.passenger.push;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {
	//将IQ消息转化为自己定义的IQ消息
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new Ping();
	}
}
