/*
 * Reads the Android passenger app's download URL, version, last update time and description from
 * the data object into a VersionModel; the list overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.VersionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser extends BaseParser<VersionModel> {

	@Override
	public VersionModel parseData(JSONObject jsonObj) {

		VersionModel _model = new VersionModel();
		// All four keys are required; any missing one makes the method return null instead of a
		// partial model.
		try {
			_model.url = jsonObj.getString("androidPassengerUrl");
			_model.appVersion = jsonObj.getString("androidPassengerVersion");
			_model.lastUpdateTime = jsonObj.getString("lastupdateTime");
			_model.desc = jsonObj.getString("desc");
		} catch (JSONException e) {
			e.printStackTrace();
			_model = null;
		}
		return _model;
	}

	@Override
	public VersionModel parseData(JSONArray jsonArr) {
		return null;
	}

}
