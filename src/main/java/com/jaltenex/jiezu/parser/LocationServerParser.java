/*
 * Reads the server address reply from the data object: main, XMPP, secondary and UDP hosts with
 * their ports, a server name and a button value. The list overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationServerParser extends BaseParser<LocationServerModel> {

	@Override
	public LocationServerModel parseData(JSONObject jsonObj) {

		LocationServerModel model = new LocationServerModel();
		// Every key but button is required. One missing or mistyped key sets model to null, so
		// callers get either a full address set or null.
		try {
			model.mainServer = jsonObj.getString("mainip");
			model.mainServerPort = jsonObj.getInt("mainport");
			model.xmppServer = jsonObj.getString("openfireip");
			model.xmppServerPort = jsonObj.getInt("openfireport");

			model.secondaryServer = jsonObj.getString("secondaryip");
			model.secondaryServerPort = jsonObj.getInt("secondaryport");
			model.serverName = jsonObj.getString("servername");
			model.udpServer = jsonObj.getString("udpip");
			model.udpServerPort = jsonObj.getInt("udpport");
			// optInt gives 0 when button is absent or not numeric.
			model.button = jsonObj.optInt("button");

		} catch (JSONException e) {
			e.printStackTrace();
			model = null;
		}
		return model;
	}

	@Override
	public LocationServerModel parseData(JSONArray jsonArr) {
		return null;
	}
}
