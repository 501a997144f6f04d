/*
 * Sends a PUT to the unConfirmBooking path for one booking and one passenger on the server given
 * through setServer. The reason goes in a JSON body and the session token in the access-token
 * header. setServer must be called before getRequestUrl.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.commons.JalteNexHttpRequest.HTTP_METHOD;
import com.jaltenex.commons.JalteNexHttpRequestWithString;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnConfirmBookingTask extends JalteNexHttpRequestWithString {
    private Context mContext;
    private TokenModel token;
    /**
     * Appended to the path as is, with no URL encoding. It must therefore hold no characters such
     * as "/" or "?" that would change the path.
     */
    private String bookingId;
    private int passengerID;
    private String reason;
    private String server;

    public UnConfirmBookingTask(Context context, String bookingId, int passengerID, String reason, TokenModel token) {
        this.mContext = context;
        this.bookingId = bookingId;
        this.passengerID = passengerID;
        this.reason = reason;
        this.token = token;
    }

    public void setServer(String server) {
		this.server = server;
	}

	@Override
    public CONTENT_TYPE getContentType() {
        return CONTENT_TYPE.JSON_TYPE;
    }

    @Override
    public String getRequestUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(server);
        sb.append("/jiezu/WebServices/PassengerService/passenger/unConfirmBooking/");
        // For booking "B9" and passenger 5 the URL ends
        // ".../unConfirmBooking/B9/5?appType=1&appVersion=" plus the version string.
        sb.append(bookingId).append("/").append(passengerID).append("?appType=")
                .append("1").append("&appVersion=")
                .append(Utils.getAppVersion(mContext));
        return sb.toString();
    }

    @Override
    public String getStringEntity() {
        // Body shape: {"bookingMsg":{"cause":reason}}. A null reason removes the key, giving
        // {"bookingMsg":{}}.
        JSONObject bookingMsg = new JSONObject();
        try {
            bookingMsg.put("cause", this.reason);
            JSONObject param = new JSONObject();
            param.put("bookingMsg", bookingMsg);
            return param.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.METHOD_PUT;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>(1);
        // The token passed to the constructor must be non-null.
        map.put("access-token", this.token.token);
        return map;
    }
}
