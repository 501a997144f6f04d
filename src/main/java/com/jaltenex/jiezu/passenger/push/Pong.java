package com.jaltenex.jiezu.passenger.push;

import org.jivesoftware.smack.packet.IQ;

/**
 * The answer to a Ping (XEP-0199): an empty result IQ. It must carry the ping's packet ID.
 */
public class Pong extends IQ {

	public Pong() {
		setType(IQ.Type.RESULT);
	}

	@Override
	public String getChildElementXML() {
		// Null gives the result IQ no child element.
		return null;
	}
}
