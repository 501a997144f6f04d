/*
 * Fetches a passenger's orders through a GET request that carries the session token in the
 * access-token header. The passenger id is a path segment, and appType=1 and the app version are
 * query parameters.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 查询乘客的订单<br>
 * 
 * 
 */
public class QueryMyOrderTask extends JalteNexHttpRequest {

	private Context mContext;
	private TokenModel mToken;
	private int passengerId;
	private String server;

	public QueryMyOrderTask(Context context, TokenModel token, int passangerId) {
		this.mContext = context;
		this.mToken = token;
		this.passengerId = passangerId;
	}

	public void setServer(String value) {
		server = value;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder builder = new StringBuilder();
		// An unset server is appended as the text "null", so setServer must be called before the
		// URL is built.
		builder.append(server);
		builder.append("/jiezu/WebServices/PassengerService/passenger/queryPassengerOrders/");
		// For passenger 7 the URL is
		// <server>/jiezu/.../queryPassengerOrders/7?appType=1&appVersion=<version>.
		builder.append(passengerId).append("?appType=").append("1").append("&appVersion=")
				.append(Utils.getAppVersion(mContext));

		LogUtil.debug(builder.toString());
		return builder.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> header = new HashMap<String, String>(1);
		// mToken must be non-null here, or building the headers throws.
		header.put("access-token", mToken.token);
		return header;
	}

}
