package com.jaltenex.jiezu.passenger.push;

import org.jivesoftware.smack.packet.IQ;

/**
 * An XMPP ping (XEP-0199): a get IQ with an empty ping element, answered by a Pong.
 */
public class Ping extends IQ {

	@Override
	public String getChildElementXML() {
		// Smack wraps this element in the IQ, whose type defaults to get.
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
