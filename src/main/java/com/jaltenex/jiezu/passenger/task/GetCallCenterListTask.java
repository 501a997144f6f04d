/*
 * Fetches the list of call centers for a sector with a GET request authenticated by the
 * access-token header. The sector is a path segment, and appType=1 plus the app version are query
 * parameters. The server base must be set with setServer before the URL is built.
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
 * 查询所在区域的叫车中心列表<br>
 * 
 * 
 */
public class GetCallCenterListTask extends JalteNexHttpRequest {
	private Context mContext;
	private String sector;
	private TokenModel token;
	private String server;

	public GetCallCenterListTask(Context context, String sector, TokenModel token) {
		this.mContext = context;
		this.sector = sector;
		this.token = token;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public String getRequestUrl() {
		// A null server, left by skipping setServer, makes this constructor throw
		// NullPointerException.
		StringBuffer url = new StringBuffer(server);
		url.append("/jiezu/WebServices/PassengerService/passenger/queryCallCenter/")
				.append(sector)
				.append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));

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
		// token.token is read each time headers are built, so a null token fails here rather than
		// at construction.
		header.put("access-token", token.token);
		return header;
	}

}
