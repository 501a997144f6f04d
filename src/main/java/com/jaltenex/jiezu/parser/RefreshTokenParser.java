/*
 * Reads the token string from the data object of a reply into a TokenModel; the list overload
 * returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.TokenModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenParser extends BaseParser<TokenModel> {

	@Override
	public TokenModel parseData(JSONObject jsonObj) {
		// A missing token still returns a TokenModel, not null, with token left at the class's
		// initial value.
		TokenModel token = new TokenModel();
		try {
			token.token = jsonObj.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}

	@Override
	public TokenModel parseData(JSONArray jsonArr) {
		return null;
	}

}
