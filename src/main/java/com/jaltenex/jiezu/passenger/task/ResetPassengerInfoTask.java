/*
 * Sends a PUT whose JSON body updates a passenger's profile on the server given through setServer.
 * The passenger id in the path comes from the PassengerInfo passed in. The body carries only the
 * fields that hold a value, so blank ones are left out. The session token travels in the
 * access-token header.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.commons.JalteNexHttpRequest.HTTP_METHOD;
import com.jaltenex.commons.JalteNexHttpRequestWithString;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassengerInfoTask extends JalteNexHttpRequestWithString {
	private Context mContext;
	private PassengerInfo info;
	private TokenModel mToken;
	private String server;

	public ResetPassengerInfoTask(Context mContext, PassengerInfo info,
			TokenModel token) {
		this.info = info;
		this.mContext = mContext;
		this.mToken = token;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public CONTENT_TYPE getContentType() {
		return CONTENT_TYPE.JSON_TYPE;
	}

	@Override
	public String getRequestUrl() {
		// info must be non-null here, since info.id is read for the path.
		StringBuilder sb = new StringBuilder();
		sb.append(server);
		sb.append("/jiezu/WebServices/PassengerService/passenger/updatePassenger/")
				.append(info.id).append("?appType=")
				.append("1").append("&appVersion=")
				.append(Utils.getAppVersion(mContext));
		LogUtil.debug(sb.toString());
		return sb.toString();
	}

	@Override
	public String getStringEntity() {
		JSONObject passengerVo = new JSONObject();
		try {
			// A null or empty name is left out, so it is not sent.
			if (info.name != null && !"".equals(info.name)) {
				passengerVo.put("name", info.name);
			}
			// The same rule applies to the password: null or empty means it is not sent.
			if (info.password != null && !"".equals(info.password)) {
				passengerVo.put("password", info.password);
			}
			// Gender is a string here; null or "-1" is treated as unset and left out.
			if (info.gender != null && !"-1".equals(info.gender)) {
				passengerVo.put("sex", info.gender);
			}
			// With only the name "A" set, the body is {"passengerVo":{"name":"A"}}. With nothing
			// set, it is {"passengerVo":{}}.
			JSONObject param = new JSONObject();
			param.put("passengerVo", passengerVo);
			return param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a JSONException is thrown; the body is then null.
		return null;
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_PUT;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = new HashMap<String, String>(1);
		map.put("access-token", this.mToken.token);
		return map;
	}
}
