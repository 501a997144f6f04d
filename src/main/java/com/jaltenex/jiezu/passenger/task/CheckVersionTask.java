/*
 * Builds a GET to the central server that checks an app version. The app type "1" and the version
 * name are path segments, for example version "2.0" giving ".../verifyApp/1/2.0".
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class CheckVersionTask extends JalteNexHttpRequest {

	private String mVersionName;

	public CheckVersionTask(String versionName) {
		mVersionName = versionName;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder b = new StringBuilder(Constants.CENTRAL_SERVER);
		b.append("/central/WebServices/ApplicationService/application/verifyApp/");
		b.append("1").append("/");
		// The version name is appended unencoded, so any characters it contains go into the path
		// as they are.
		b.append(mVersionName);
		LogUtil.debug(b.toString());
		return b.toString();

	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

}
