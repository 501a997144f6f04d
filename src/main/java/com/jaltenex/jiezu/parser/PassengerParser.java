/*
 * Maps the data object of a passenger reply to PassengerInfo; the list overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.PassengerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerParser extends BaseParser<PassengerInfo> {

	@Override
	public PassengerInfo parseData(JSONObject jsonObj) {

		PassengerInfo p = new PassengerInfo();
		try {
			if (jsonObj.has("email"))
				p.email = jsonObj.getString("email");
			// id, mobile, name, password and sex are required and read in this order. The first
			// missing one throws, and the catch still returns p, never null, with only the earlier
			// fields set; email, successRating and missRating are optional.
			p.id = jsonObj.getInt("id");
			p.mobile = jsonObj.getString("mobile");
			p.name = jsonObj.getString("name");
			p.password = jsonObj.getString("password");
			p.gender = jsonObj.getString("sex");
			if(jsonObj.has("successRating"))
				p.successRate = jsonObj.getString("successRating");
			if(jsonObj.has("missRating"))
				p.failureRate = jsonObj.getString("missRating");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return p;
	}

	@Override
	public PassengerInfo parseData(JSONArray jsonArr) {
		return null;
	}

}
