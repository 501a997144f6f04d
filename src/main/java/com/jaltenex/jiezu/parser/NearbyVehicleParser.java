/*
 * Reads the list array of a reply into a NearbyVehicleList, one NearbyVehicleModel per element
 * holding id, position and status. The object overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.NearbyVehicleList;
import com.jaltenex.jiezu.passenger.model.NearbyVehicleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyVehicleParser extends BaseParser<NearbyVehicleList> {

	@Override
	public NearbyVehicleList parseData(JSONObject jsonObj) {
		return null;
	}

	@Override
	public NearbyVehicleList parseData(JSONArray jsonArr) {
		try {
			NearbyVehicleList list = new NearbyVehicleList();
			list.models = new ArrayList<NearbyVehicleModel>();
			for (int j = 0; j < jsonArr.length(); j++) {
				JSONObject obj = jsonArr.getJSONObject(j);
				NearbyVehicleModel model = new NearbyVehicleModel();
				// Every key is optional, and an absent key leaves the model's initial value, so
				// even an element {} yields a model.
				if (obj.has("id"))
					model.id = obj.getInt("id");
				
				if (obj.has("latitude"))
					model.latitude = obj.getDouble("latitude");
				if (obj.has("longitude"))
					model.longitude = obj.getDouble("longitude");
				if(obj.has("status"))
					model.status = obj.getInt("status");

				list.models.add(model);
			}
			return list;

		} catch (JSONException e) {
			// A key that is present but of the wrong type discards the whole list here, whereas
			// CallCenterParser keeps the entries read before a failure.
			e.printStackTrace();
		}
		return null;
	}

}
