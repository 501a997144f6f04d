package com.jaltenex.jiezu.passenger.model;

/**
 * One pushed XMPP message as the receiver hands it on: the subject names the kind of push and the
 * body carries its JSON.
 */
public class MPacket {
	/**
	 * All fields stay null until their setters run.
	 */
	private String body;
	private String subject;
	private String from;
	private String to;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
