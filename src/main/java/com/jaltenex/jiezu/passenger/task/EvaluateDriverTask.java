/*
 * Sends a passenger's rating of a driver for one booking as a PUT request with no form parameters.
 * The booking, driver and rate travel as path segments, appType=1 and the app version as query
 * parameters, and the session token as the access-token header. setServer must be called before
 * the URL is built, since the URL starts from that value.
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
 * 发送评价司机的信息<br>
 * 		以便服务器做相应更新
 *
 */
public class EvaluateDriverTask extends JalteNexHttpRequest {

	private Context mContext;
	private TokenModel token;
	private int driverId;
	private int rate;
	private String bookingID;

	private String server;

	public EvaluateDriverTask(Context context, TokenModel token, int driverId, int rate, String bookingID) {
		this.mContext = context;
		this.token = token;
		this.driverId = driverId;
		this.rate = rate;
		this.bookingID = bookingID;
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
		// new StringBuffer(server) throws a NullPointerException if setServer was never called.
		StringBuffer url = new StringBuffer(server);
		url.append("/jiezu/WebServices/PassengerService/passenger/evaluateDriver/");
		// Example: booking "B7", driver 42, rate 5 gives
		// <server>/jiezu/.../evaluateDriver/B7/42/5?appType=1&appVersion=<version>.
		url.append(bookingID).append("/").append(driverId).append("/")
				.append(rate).append("?appType=").append("1")
				.append("&appVersion=")
				.append(Utils.getAppVersion(mContext));

		LogUtil.debug(url.toString());
		return url.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_PUT;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> header = new HashMap<String, String>(1);
		header.put("access-token", token.token);
		return header;
	}
}
