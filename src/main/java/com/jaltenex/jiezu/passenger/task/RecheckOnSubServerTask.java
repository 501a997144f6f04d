/*
 * Builds a POST to the refreshtoken path for one passenger on the server given through setServer.
 * The username and password go in request headers rather than a body. setServer has to be called
 * before getRequestUrl, since the URL is built on top of it.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class RecheckOnSubServerTask extends JalteNexHttpRequest {
    private String username;
    private String password;
    private int passengerId;
    private Context mContext;
    private String server;

    public RecheckOnSubServerTask(Context context, String username, String password, int passengerId) {
        mContext = context;
        this.username = username;
        this.password = password;
        this.passengerId = passengerId;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public List<NameValuePair> getParameters() {
        // No form body is sent; the passenger id is in the path and the credentials are in the
        // headers.
        return null;
    }

    @Override
    public String getRequestUrl() {
        StringBuffer url = new StringBuffer(server);
        // For passenger 12 the URL ends ".../refreshtoken/12?appType=1&appVersion=" followed by
        // the version from Utils.
        url.append("/jiezu/WebServices/PassengerService/passenger/refreshtoken/")
                .append(passengerId).append("?appType=").append("1").append("&appVersion=").append(Utils.getAppVersion(mContext));
        LogUtil.debug(url.toString());
        return url.toString();
    }

    @Override
    public HTTP_METHOD getRequestMethod() {
        return HTTP_METHOD.METHOD_POST;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A capacity of 2 matches the two header entries put below.
        Map<String, String> headers = new HashMap<String, String>(2);
        headers.put("username", username);
        headers.put("password", password);
        return headers;
    }
}
