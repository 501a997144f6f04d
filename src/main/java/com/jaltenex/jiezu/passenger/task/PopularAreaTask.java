/*
 * Fetches the popular areas with an authenticated GET request whose URL carries only appType=1 and
 * the app version as query parameters. setServer must supply the base address before the URL is
 * built. The token must be non-null, because its value goes into the access-token header.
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
 * 查询热门区域<br>
 * 
 * 
 */
public class PopularAreaTask extends JalteNexHttpRequest {
	private Context mContext;
	private TokenModel token;
	private String server;

	public PopularAreaTask(Context context, TokenModel token) {
		this.mContext = context;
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
		// A missing server makes this constructor throw NullPointerException; with one set, the
		// URL is <server>/jiezu/.../queryPopularArea?appType=1&appVersion=<version>.
		StringBuffer buff = new StringBuffer(server);
		buff.append("/jiezu/WebServices/PassengerService/passenger/queryPopularArea").append("?appType=").append("1").append("&appVersion=")
				.append(Utils.getAppVersion(mContext));

		LogUtil.debug(buff.toString());
		return buff.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> header = new HashMap<String, String>(1);
		header.put("access-token", token.token);
		return header;
	}

}
