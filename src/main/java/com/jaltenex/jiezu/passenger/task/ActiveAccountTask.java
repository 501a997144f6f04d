/*
 * Builds a PUT request to the central server that activates an account. The account and activation
 * code are sent only as path segments, for example account "a" and code "123" giving
 * ".../passenger/active/a/123".
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class ActiveAccountTask extends JalteNexHttpRequest {

	private String account;
	private String activeCode;

	public ActiveAccountTask(String account, String activeCode) {
		this.account = account;
		this.activeCode = activeCode;
	}

	@Override
	public List<NameValuePair> getParameters() {
		// No form parameters, because everything the server needs is in the URL.
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuffer u = new StringBuffer(Constants.CENTRAL_SERVER);
		u.append("/central/WebServices/PassengerService/passenger/active/");
		u.append(account).append("/").append(activeCode);
		LogUtil.debug(u.toString());
		return u.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_PUT;
	}

}
