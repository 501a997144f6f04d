/*
 * A plain holder that JalteNexHttpRequest fills after each call; only the body can be read back
 * here, while the code, cookies and headers are only set.
 */
package com.jaltenex.commons;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * The reply of one JalteNexHttpClient request: status code, body, cookies and headers.
 */
public class JalteNexHttpResponse {
	private int responseCode;
	private String body;
	private List<Cookie> cookie;
	/**
	 * Stays null unless the request's inSession() returned true.
	 */
	private List<Header> headers;

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setCookie(List<Cookie> cookie) {
		this.cookie = cookie;
	}

	public void setHeaders(List<Header> headers) {
		this.headers = headers;
	}
}
