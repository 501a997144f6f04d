/*
 * Builds an authenticated JSON POST that asks the server to call a vehicle for a passenger. The
 * passenger id appears in both the URL path and the body. The trip fields are nested under
 * "bookingForPassengerVo", and the token is sent as the access-token header. setServer must supply
 * the base address before the URL is built.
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

public class CallingCabTask extends JalteNexHttpRequestWithString {

	private String id;
	private String lat;
	private String lng;
	/**
	 * Sent to the server as "booksector".
	 */
	private String geoHash;
	private String currentPosition;
	private String destination;
	private String destinationLat;
	private String destinationLng;
	private String instruction;
	private String sharing;
	private String tips;
	private TokenModel token;

	private String server;
	private Context mContext;

	/**
	 * lat and lng are the pickup point. They are renamed booklatitude and booklongitude in the
	 * body.
	 */
	public CallingCabTask(Context context, String id, String lat, String lng,
			String geoHash, String currentPosition, String destination,
			String destinationLat, String destinationLng, String instruction,
			String sharing, TokenModel token, String tips) {
		super();
		this.mContext = context;
		this.id = id;
		this.lat = lat;
		this.lng = lng;
		this.geoHash = geoHash;
		this.currentPosition = currentPosition;
		this.destination = destination;
		this.destinationLat = destinationLat;
		this.destinationLng = destinationLng;
		this.instruction = instruction;
		this.sharing = sharing;
		this.token = token;
		this.tips = tips;
	}

	/**
	 * Call this before getRequestUrl; a null server would be appended as the text "null".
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
		b.append(server);
		b.append("/jiezu/WebServices/PassengerService/passenger/callVehicle/");
		// For example, id "7" gives ".../callVehicle/7?appType=1&appVersion=" plus the app
		// version.
		b.append(id).append("?appType=").append("1")
				.append("&appVersion=").append(Utils.getAppVersion(mContext));

		LogUtil.debug(b.toString());
		return b.toString();
	}

	@Override
	public String getStringEntity() {
		JSONObject json = new JSONObject();
		try {
			// Null values drop their keys, because org.json's put removes the key when given null.
			json.put("id", id);
			json.put("booklongitude", lng);
			json.put("booklatitude", lat);
			json.put("booksector", geoHash);
			json.put("current_position", currentPosition);
			json.put("destination", destination);
			json.put("destinationLongitude", destinationLng);
			json.put("destinationLatitude", destinationLat);
			json.put("instruction", instruction);
			json.put("sharing", sharing);
			json.put("tip", tips);

			JSONObject obj = new JSONObject();
			// Produces {"bookingForPassengerVo":{...}}, the envelope the endpoint reads.
			obj.put("bookingForPassengerVo", json);
			LogUtil.debug(obj.toString());
			return obj.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Empty body only when JSON building threw.
		return "";
	}

	@Override
	public JalteNexHttpRequest.HTTP_METHOD getRequestMethod() {
		return JalteNexHttpRequest.HTTP_METHOD.METHOD_POST;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>(1);
		// Needs a non-null token object, because its token field is read directly.
		headers.put("access-token", token.token);
		return headers;
	}

}
