/*
 * Asks for a passenger's current booking through a GET request authenticated by the access-token
 * header. The passenger id is a path segment, and appType=1 plus the app version are query
 * parameters.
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
 * 发送查询订单状态的信息<br>
 * 
 *
 */
public class QueryBookingStatusTask extends JalteNexHttpRequest {

	private Context mContext;
	private String passengerID;
	private TokenModel token;
	private String server;

	public QueryBookingStatusTask(Context context, String passengerID, TokenModel token) {
		this.mContext = context;
		this.passengerID = passengerID;
		this.token = token;
	}

	public void setServer(String value) {
		server = value;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder sb = new StringBuilder();
		// Appending a null server writes the text "null" rather than throwing, so an unset server
		// shows up only as a bad URL; call setServer first.
		sb.append(server);
		sb.append("/jiezu/WebServices/PassengerService/passenger/queryBooking/");
		sb.append(passengerID)
				.append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));

		LogUtil.debug(sb.toString());
		return sb.toString();
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> header = new HashMap<String, String>(1);
		// The token is read here, so it must be non-null when the headers are built.
		header.put("access-token", token.token);
		return header;
	}

}
