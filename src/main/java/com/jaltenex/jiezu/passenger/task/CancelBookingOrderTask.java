/*
 * Builds an authenticated PUT that cancels a booking order, addressed by booking id and passenger
 * id in the path. It sends no body or parameters, and the token goes in an access-token header.
 * setServer supplies the base address.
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

public class CancelBookingOrderTask extends JalteNexHttpRequest {

	private Context mContext;
	private TokenModel mToken;
	private int passengerId;
	private String bookingId;
	private String mServer;

	public CancelBookingOrderTask(Context context, TokenModel token,
			String bookingId, int passengerId) {
		this.mContext = context;
		this.mToken = token;
		this.bookingId = bookingId;
		this.passengerId = passengerId;
	}

	/**
	 * Required before getRequestUrl, or "null" becomes the start of the URL.
	 */
	public void setServer(String server) {
		this.mServer = server;
	}

	@Override
	public List<NameValuePair> getParameters() {

		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder b = new StringBuilder();
		b.append(mServer);
		// The path segment is spelled as the server expects and is used as is.
		b.append("/jiezu/WebServices/PassengerService/passenger/cancleOrder/");
		// Booking id comes first, then passenger id, for example
		// ".../cancleOrder/B1/42?appType=1&appVersion=..." for booking "B1" and passenger 42.
		b.append(bookingId).append("/");
		b.append(passengerId).append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));
		LogUtil.debug(b.toString());
		return b.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_PUT;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put("access-token", mToken.token);
		return headers;
	}

}
