/*
 * Builds an authenticated PUT that marks a booking complete for a passenger. Both ids are path
 * segments, and there is no body or parameters. The token goes in an access-token header, and
 * setServer must provide the base address before the URL is built.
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

public class CompleteBookingTask extends JalteNexHttpRequest {

	private Context mContext;

	private String bookingId;
	private int passengerID;
	private TokenModel token;

	private String server;

	public CompleteBookingTask(Context context, String bookingId,
			int passengerID, TokenModel token) {
		super();
		this.mContext = context;
		this.bookingId = bookingId;
		this.passengerID = passengerID;
		this.token = token;
	}

	/**
	 * Call before getRequestUrl; a null server is appended as the text "null".
	 */
	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder b = new StringBuilder();
		b.append(server);
		b.append("/jiezu/WebServices/PassengerService/passenger/completeBooking/");
		// For example, booking "B1" and passenger 42 give
		// ".../completeBooking/B1/42?appType=1&appVersion=" plus the app version.
		b.append(bookingId).append("/").append(passengerID).append("?appType=")
				.append("1").append("&appVersion=")
				.append(Utils.getAppVersion(mContext));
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
		// A null token object would throw here rather than send an empty header.
		headers.put("access-token", token.token);
		return headers;
	}

}
