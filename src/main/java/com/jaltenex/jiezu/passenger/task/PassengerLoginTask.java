/*
 * Logs a passenger in by posting the account and password as a form-encoded body to the central
 * server's Spring Security login path. The base class takes the body from getStringEntity and the
 * content type from getContentType.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.ApiCall;
import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.commons.JalteNexHttpRequest.HTTP_METHOD;
import com.jaltenex.commons.JalteNexHttpRequestWithString;
import com.jaltenex.jiezu.passenger.model.Constants;

/**
 * 乘客登陆<br>
 * 
 *
 */
public class PassengerLoginTask extends JalteNexHttpRequestWithString {

	private final String account;
	private final String pwd;

	public PassengerLoginTask(String account, String pwd) {
		this.account = account;
		this.pwd = pwd;
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_POST;
	}

	@Override
	public CONTENT_TYPE getContentType() {
		return CONTENT_TYPE.FORM_TYPE;
	}

	@Override
	public String getRequestUrl() {
		// String.valueOf turns a null server constant into the text "null" instead of throwing.
		StringBuffer url = new StringBuffer(String.valueOf(Constants.CENTRAL_SERVER));
		url.append("/central/j_spring_security_check");
		
		return url.toString();
	}

	@Override
	public String getStringEntity() {
		// A form-encoded body: the values are URL-encoded, so an '&', '=', '+' or '%' in them
		// arrives as typed.
		StringBuffer buffer = new StringBuffer("j_username=");
		// j_username and j_password are the default field names read by Spring Security's form
		// login filter; account "a" and password "b" give the body j_username=a&j_password=b.
		buffer.append(ApiCall.charSetEncoding(account)).append("&")
		.append("j_password=").append(ApiCall.charSetEncoding(pwd));
		return buffer.toString();
	}
	
}
