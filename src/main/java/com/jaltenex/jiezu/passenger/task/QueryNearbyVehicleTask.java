/*
 * Asks for the vehicles near a sector through an authenticated GET request. The sector is a path
 * segment, and appType=1 plus the app version are query parameters. The base address comes from
 * setServer, which must run before the URL is built.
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
 * 发送查找附近电召车辆信息<br>
 * 
 * 
 */
public class QueryNearbyVehicleTask extends JalteNexHttpRequest {
	private Context mContext;
	private String sector;
	private TokenModel token;
	private String server;

	public QueryNearbyVehicleTask(Context context, String sector, TokenModel token) {
		this.mContext = context;
		this.sector = sector;
		this.token = token;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		// For sector "S1" the URL is
		// <server>/jiezu/.../queryNearbyVehicle/S1?appType=1&appVersion=<version>; a null server
		// throws NullPointerException here.
		StringBuffer url = new StringBuffer(server);
		url.append("/jiezu/WebServices/PassengerService/passenger/queryNearbyVehicle/").append(sector).append("?appType=")
				.append("1").append("&appVersion=").append(Utils.getAppVersion(mContext));
		LogUtil.debug(url.toString());
		return url.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> header = new HashMap<String, String>(1);
		// token.token is read each time the headers are built, so the token must be non-null by
		// then.
		header.put("access-token", token.token);
		return header;
	}

}
