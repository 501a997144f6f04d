/*
 * Sends a new passenger's registration to the central server as a JSON POST. Its URL comes from
 * Constants.CENTRAL_SERVER, so no setServer call is needed. Every field is fixed at construction.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.commons.JalteNexHttpRequest.HTTP_METHOD;
import com.jaltenex.commons.JalteNexHttpRequestWithString;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends JalteNexHttpRequestWithString {
	private final String tel;
	private final String pwd;
	private final String name;
	private final String email;
	/**
	 * Written to the JSON under the key "sex"; the meaning of its values is not decided here.
	 */
	private final int gender;

	public RegisterTask(final String name, final int gender, final String tel, final String pwd, final String email) {
		this.name = name;
		this.gender = gender;
		this.tel = tel;
		this.pwd = pwd;
		this.email = email;
	}

	@Override
	public String getRequestUrl() {
		LogUtil.debug(Constants.CENTRAL_SERVER
				+ "/central/WebServices/PassengerService/passenger/passenger/register");
		return Constants.CENTRAL_SERVER + "/central/WebServices/PassengerService/passenger/passenger/register";
	}

	@Override
	public CONTENT_TYPE getContentType() {
		return CONTENT_TYPE.JSON_TYPE;
	}

	@Override
	public String getStringEntity() {
		try {
			// Body shape:
			// {"passengerVo":{"name":...,"sex":...,"mobile":...,"password":...,"email":...}}. A
			// null string field is dropped, because org.json's put removes the key when the value
			// is null.
			JSONObject passengerVo = new JSONObject();
			passengerVo.put("name", this.name);
			passengerVo.put("sex", this.gender);
			passengerVo.put("mobile", this.tel);
			passengerVo.put("password", this.pwd);
			passengerVo.put("email", this.email);
			JSONObject param = new JSONObject();
			param.put("passengerVo", passengerVo);
			return param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_POST;
	}
}
