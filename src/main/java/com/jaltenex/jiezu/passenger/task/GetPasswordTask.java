/*
 * Asks the central server to send a password for a phone number through a GET request. The number
 * is the last path segment, and no token header or query parameters are set here.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 通过输入的手机号码向服务器请求下发密码<br>
 * 
 * 
 */
public class GetPasswordTask extends JalteNexHttpRequest {

	private String number;

	public GetPasswordTask(String number) {
		this.number = number;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuffer url = new StringBuffer(Constants.CENTRAL_SERVER);
		// For number "123" the URL ends in forgotPassword/123.
		url.append("/central/WebServices/PassengerService/passenger/forgotPassword/").append(number);

		LogUtil.error(url.toString());
		return url.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

}
