/*
 * Fetches one page of a passenger's booking history through an authenticated GET request. The
 * passenger id is in the path, and the page size and number are query parameters. setServer must
 * be called before the URL is built.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 发送查询历史预约信息<br>
 * 
 * 
 */
public class QueryBookingHistoryTask extends JalteNexHttpRequest {

	private TokenModel token;
	private int passengerId;
	private Context context;
	private int page;

	private String server;

	public QueryBookingHistoryTask(TokenModel token, int passengerId, Context context, int page) {
		this.token = token;
		this.passengerId = passengerId;
		this.context = context;
		this.page = page;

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
		// new StringBuffer(server) throws NullPointerException while the server is unset.
		StringBuffer url = new StringBuffer(server);
		url.append("/jiezu/WebServices/PassengerService/passenger/queryBookingHistory/");
		url.append(passengerId).append("?appType=").append("1").append("&appVersion=")
				.append(Utils.getAppVersion(context));

		// The page size comes from Constants.PAGE_SIZE. For passenger 7 and page 2 the URL ends in
		// queryBookingHistory/7?appType=1&appVersion=<version>&pageSize=<PAGE_SIZE>&pageNo=2.
		url.append("&pageSize=").append(Constants.PAGE_SIZE).append("&pageNo=").append(page);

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
		header.put("access-token", token.token);
		return header;
	}
}
