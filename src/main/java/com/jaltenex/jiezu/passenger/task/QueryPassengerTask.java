/*
 * Describes a GET request that fetches one passenger's record from the server given through
 * setServer, for the base request class to send. setServer must run before getRequestUrl, because
 * the URL starts from that field. The record id goes in the path and the session token in a
 * header.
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

public class QueryPassengerTask extends JalteNexHttpRequest {
	private Context mContext;
	private TokenModel token;
	private int id;
	private String server;

	public QueryPassengerTask(Context context, int id, TokenModel token) {
		this.mContext = context;
		this.id = id;
		this.token = token;
	}

	@Override
	public List<NameValuePair> getParameters() {
		// No form parameters; every value travels in the path, the query string or the header.
		return null;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public String getRequestUrl() {
		StringBuffer url = new StringBuffer(server);
		url.append("/jiezu/WebServices/PassengerService/passenger/queryPassenger/")
				.append(id).append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));
		LogUtil.debug(url.toString());
		return url.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return JalteNexHttpRequest.HTTP_METHOD.METHOD_GET;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = new HashMap<String, String>(1);
		// The token given to the constructor must be non-null, or this dereference throws.
		map.put("access-token", this.token.token);
		return map;
	}
}
