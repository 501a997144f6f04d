/*
 * Reads the list array of a reply into one PopularAreaVo that serves as a container, whose
 * popularAreaList holds a PopularAreaVo per element with description, coordinates, sector and
 * level. The object overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.PopularAreaVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularAreaParser extends BaseParser<PopularAreaVo> {

	@Override
	public PopularAreaVo parseData(JSONObject jsonObj) {
		return null;
	}

	@Override
	public PopularAreaVo parseData(JSONArray jsonArr) {

		PopularAreaVo popularArea = new PopularAreaVo();

		try {
			// An empty array gives null rather than an empty container, the same result a parse
			// failure gives.
			if (jsonArr.length() == 0) {
				popularArea = null;
			} else {
				popularArea.popularAreaList = new ArrayList<PopularAreaVo>(
						jsonArr.length());

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);

					PopularAreaVo vo = new PopularAreaVo();
					// All five keys are required; one missing or mistyped key discards the whole
					// result.
					vo.desc = jsonObj.getString("desc");
					vo.latitude = jsonObj.getDouble("latitude");
					vo.longitude = jsonObj.getDouble("longitude");
					vo.sector = jsonObj.getString("sector");
					vo.level = jsonObj.getInt("level");

					popularArea.popularAreaList.add(vo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			popularArea = null;
		}

		return popularArea;
	}
}
