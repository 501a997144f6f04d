/*
 * Asks the central server's application service, by GET, which location server handles a sector.
 * The sector is the final path segment; no headers or query parameters are added here.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class GetLocationServerTask extends JalteNexHttpRequest {

	private String mSector;
	
	public GetLocationServerTask(String mSector) {
		this.mSector = mSector;
	}
	
	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		StringBuilder builder = new StringBuilder(Constants.CENTRAL_SERVER);
		builder.append("/central/WebServices/ApplicationService/application/locationServer/");
		// For sector "S1" the URL ends in locationServer/S1.
		builder.append(mSector);
		
		LogUtil.debug(builder.toString());
		return builder.toString();
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}

}
