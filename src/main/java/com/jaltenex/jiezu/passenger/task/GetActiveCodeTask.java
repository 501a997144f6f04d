/*
 * Asks the central server to issue an activation code for an account through a GET request. The
 * account is the only input and goes in as the last path segment; this class adds no token header
 * or query parameters of its own.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 通过输入的账号向服务器请求下发激活验证码<br>
 * 
 * 
 */
public class GetActiveCodeTask extends JalteNexHttpRequest {

	private String account;

	public GetActiveCodeTask(String account) {
		this.account = account;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuffer url = new StringBuffer(Constants.CENTRAL_SERVER);
		url.append("/central/WebServices/PassengerService/passenger/active/genericValidationCode/");
		// The account is appended as given, so for "abc" the URL ends in
		// genericValidationCode/abc.
		url.append(account);

		LogUtil.debug(url.toString());
		return url.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

}
