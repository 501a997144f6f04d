/*
 * Builds an authenticated JSON PUT that sends a passenger's cancel reason as
 * {"bookingMsg":{"cause":reason}}. The type flag picks between two endpoints. When type is true
 * the request goes to cancelBooking. When it is false it goes to attempCancelBooking. The rest of
 * the URL, with passenger id, app type and version, is the same either way.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.commons.JalteNexHttpRequestWithString;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelBookingTask extends JalteNexHttpRequestWithString {

	private String passengerID;
	private String reason;
	private TokenModel token;
	private String server;
	/**
	 * Chooses the endpoint in getRequestUrl and has no effect on the body.
	 */
	private boolean type;

	private Context mContext;

	public CancelBookingTask(Context context, String passengerID,
			String reason, TokenModel token, boolean type) {
		super();
		this.mContext = context;
		this.passengerID = passengerID;
		this.reason = reason;
		this.token = token;
		this.type = type;
	}

	/**
	 * Must be set before the URL is built, since a null server is appended as "null".
	 */
	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public CONTENT_TYPE getContentType() {
		return CONTENT_TYPE.JSON_TYPE;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder b = new StringBuilder();
		// The two branches differ only in the endpoint segment.
		if (type) {
			b.append(server);
			b.append("/jiezu/WebServices/PassengerService/passenger/cancelBooking/");
			b.append(passengerID).append("?appType=")
					.append("1").append("&appVersion=")
					.append(Utils.getAppVersion(mContext));
			LogUtil.debug(b.toString());
		} else {
			b.append(server);
			b.append("/jiezu/WebServices/PassengerService/passenger/attempCancelBooking/");
			b.append(passengerID).append("?appType=")
					.append("1").append("&appVersion=")
					.append(Utils.getAppVersion(mContext));
			LogUtil.debug(b.toString());
		}
		return b.toString();
	}

	@Override
	public String getStringEntity() {
		JSONObject json = new JSONObject();
		try {
			// A null reason leaves out the cause key, so the body becomes {"bookingMsg":{}}.
			json.put("cause", reason);
			JSONObject obj = new JSONObject();
			obj.put("bookingMsg", json);
			return obj.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returned only if JSON building throws.
		return "";
	}

	@Override
	public JalteNexHttpRequest.HTTP_METHOD getRequestMethod() {
		return JalteNexHttpRequest.HTTP_METHOD.METHOD_PUT;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>(1);
		// token must not be null when headers are requested.
		headers.put("access-token", token.token);
		return headers;
	}

}
