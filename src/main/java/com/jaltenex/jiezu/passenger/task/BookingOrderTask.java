/*
 * Builds an authenticated JSON POST that creates a booking order for a passenger. The URL carries
 * the passenger id, app type and version. The body wraps the trip fields under "orderVo", and the
 * token is sent in an access-token header. setServer must be called before the URL is built.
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

public class BookingOrderTask extends JalteNexHttpRequestWithString {

	private Context mContext;

	private String currentPosition;
	private String currentLat;
	private String currentLng;

	private String destination;
	private String destinationLat;
	private String destinationLng;

	private String instruction;
	private String sharing;
	private String bookingTime;
	private String tip;

	/**
	 * Goes into the URL path, not the JSON body.
	 */
	private int passengerId;

	private TokenModel mToken;
	private String mServer;

	public BookingOrderTask(Context context, TokenModel token, int passengerId,
			String currentLat, String currentLng, String currentLocationName,
			String destination, String dLat, String dLng, String instruction,
			String sharing, String bookingTime, String tip) {
		super();
		this.mContext = context;
		this.mToken = token;
		this.passengerId = passengerId;

		this.currentLat = currentLat;
		this.currentLng = currentLng;
		this.currentPosition = currentLocationName;

		this.destination = destination;
		this.instruction = instruction;
		this.sharing = sharing;
		this.bookingTime = bookingTime;

		this.destinationLat = dLat;
		this.destinationLng = dLng;

		this.tip = tip;
	}

	/**
	 * Must run before getRequestUrl, because StringBuilder.append on a null String writes the text
	 * "null".
	 */
	public void setServer(String server) {
		this.mServer = server;
	}

	@Override
	public CONTENT_TYPE getContentType() {
		return CONTENT_TYPE.JSON_TYPE;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder b = new StringBuilder();
		b.append(mServer);
		b.append("/jiezu/WebServices/PassengerService/passenger/bookingOrder/");
		// For example, passengerId 42 gives ".../bookingOrder/42?appType=1&appVersion=" followed
		// by the version that Utils reports.
		b.append(passengerId).append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));
		LogUtil.debug(b.toString());
		return b.toString();
	}

	@Override
	public String getStringEntity() {
		// org.json's put with a null value removes the key, so any trip field passed as null is
		// left out of the body rather than sent as null.
		JSONObject json = new JSONObject();
		try {
			json.put("starting", currentPosition);
			json.put("startingLatitude", currentLat);
			json.put("startingLongitude", currentLng);

			json.put("destination", destination);
			// The key names are the server's, and longitude is written before latitude here.
			json.put("destinationLongitude", destinationLng);
			json.put("destinationLatitude", destinationLat);
			json.put("instruction", instruction);
			json.put("sharing", sharing);
			json.put("startingTime", bookingTime);
			json.put("tip", tip);

			JSONObject obj = new JSONObject();
			// The server expects the fields nested one level down, as {"orderVo":{...}}.
			obj.put("orderVo", json);
			LogUtil.debug(obj.toString());
			return obj.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only when a put throws JSONException, so the request then carries an empty body.
		return "";
	}

	@Override
	public JalteNexHttpRequest.HTTP_METHOD getRequestMethod() {
		return JalteNexHttpRequest.HTTP_METHOD.METHOD_POST;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>(1);
		// mToken must be non-null, otherwise reading its token field throws before the request is
		// sent.
		headers.put("access-token", mToken.token);

		return headers;
	}

}
