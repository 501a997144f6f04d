/*
 * Serves replies whose payload is not needed: both overloads return null, so doParse only records
 * msgCode and msgDesc.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.IModelBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultParser extends BaseParser<IModelBean> {

	@Override
	public IModelBean parseData(JSONObject jsonObj) {
		return null;
	}

	@Override
	public IModelBean parseData(JSONArray jsonArr) {
		return null;
	}
}
