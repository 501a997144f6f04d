/*
 * Turns a server reply into a model by reading the responseBody envelope, storing its msgCode and
 * msgDesc on this instance, then handing the data object or the list array to the subclass's
 * parseData. Code and message live in fields, so getResponseCode and getResponseMsg reflect the
 * latest doParse call, and one instance used by several callers at once would mix their results.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.IModelBean;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser<T extends IModelBean> {

	public final static int SUCCESS = 200;
	public final static int FAIL = 0;
	public static final int EMAIL_AlREADY_EXIST = 2;

	private String responseMsg;
	private int responseCode;

	/**
	 * Throws JSONException when content is not a JSON object, lacks responseBody, or has no
	 * integer msgCode. These are read before any payload, so such a failure leaves the previous
	 * call's code and message in place.
	 */
	public T doParse(String content) throws JSONException {

		// the body may carry passwords and tokens, so it is not logged
		LogUtil.debug("response json received");

		JSONObject jsonBody = new JSONObject(content);
		JSONObject jsonRespBody = jsonBody.getJSONObject("responseBody");

		responseCode = jsonRespBody.getInt("msgCode");
		// A missing or JSON-null msgDesc is stored as the empty string, so a completed doParse
		// never leaves responseMsg null.
		if (!jsonRespBody.isNull("msgDesc")) {
			responseMsg = jsonRespBody.getString("msgDesc");
		} else
			responseMsg = "";

		// data wins over list, so a reply carrying both is parsed as an object only, and one with
		// neither yields null; for example {"responseBody":{"msgCode":200,"list":[]}} reaches
		// parseData(JSONArray).
		if (!jsonRespBody.isNull("data"))
			return parseData(jsonRespBody.getJSONObject("data"));
		else if (!jsonRespBody.isNull("list"))
			return parseData(jsonRespBody.getJSONArray("list"));
		else
			return null;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public abstract T parseData(final JSONObject jsonObj);

	public abstract T parseData(final JSONArray jsonArr);
}
