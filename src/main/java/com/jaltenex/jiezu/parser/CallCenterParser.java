/*
 * Reads the list array of a reply into a CallCenterInfoList of entries holding city, company, id,
 * level and phone numbers; the object overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.CallCenterInfo;
import com.jaltenex.jiezu.passenger.model.CallCenterInfoList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallCenterParser extends BaseParser<CallCenterInfoList> {

	@Override
	public CallCenterInfoList parseData(JSONObject jsonObj) {
		return null;
	}

	@Override
	public CallCenterInfoList parseData(JSONArray jsonArr) {

		// The list is built outside the try, so a failure still returns it. Every key is required,
		// a missing one ends the loop with only the earlier entries kept, and an empty array gives
		// an empty infoList.
		CallCenterInfoList list = new CallCenterInfoList();
		try {
			list.infoList = new ArrayList<CallCenterInfo>();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.getJSONObject(i);
				CallCenterInfo temp = new CallCenterInfo();
				temp.cityName = obj.getString("cityname");
				temp.companyName = obj.getString("companyname");
				temp.id = obj.getString("id");
				temp.level = obj.getString("level");
				temp.number = obj.getString("phonenums");
				list.infoList.add(temp);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

}
