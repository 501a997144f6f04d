/*
 * Sends a PUT that reports one vehicle for one passenger to the server given through setServer.
 * Both ids go in the path and the session token goes in a header. No body or form parameters are
 * sent, and setServer must run before the URL is built.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ReportBlackVehicleTask extends JalteNexHttpRequest {
    private Context mContext;
    private TokenModel token;
    private int passengerID;
    private int vehicleID;
    /**
     * Base address put in front of the path; it stays null until setServer is called.
     */
    private String server;

    public ReportBlackVehicleTask(Context context, int passengerID, int vehicleID, TokenModel token) {
        this.mContext = context;
        this.passengerID = passengerID;
        this.vehicleID = vehicleID;
        this.token = token;
    }

    public void setServer(String server) {
		this.server = server;
	}

	@Override
    public List<NameValuePair> getParameters() {
        return null;
    }

    @Override
    public String getRequestUrl() {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append(null) writes the text "null", so an unset server gives a URL
        // beginning "null/jiezu".
        sb.append(server);
        // For passenger 3 and vehicle 40 the URL ends
        // ".../reportBlackVehicle/3/40?appType=1&appVersion=" plus the version string.
        sb.append("/jiezu/WebServices/PassengerService/passenger/reportBlackVehicle/").append
                (passengerID).append("/").append(vehicleID).append
                ("?appType=").append("1").append
                ("&appVersion=").append(Utils.getAppVersion(mContext));
        LogUtil.debug(sb.toString());
        return sb.toString();
    }

    @Override
    public HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.METHOD_PUT;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>(1);
        // Requires a non-null token from the constructor.
        map.put("access-token", this.token.token);
        return map;
    }
}
