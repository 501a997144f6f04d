/*
 * Looks up the coordinates of an address keyword with a GET to the geocoder server, asking for a
 * JSON reply.
 */
package com.jaltenex.jiezu.passenger.task;

import com.jaltenex.commons.JalteNexHttpRequest;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 通过输入的关键字查询地址的坐标<br>
 * 
 * 
 */
public class POISearchTask extends JalteNexHttpRequest {

	private String keyword;

	public POISearchTask(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public List<NameValuePair> getParameters() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		// For keyword "park" the URL is <geocoder>/geocoder?address=park&output=json, followed by
		// the key parameter.
		String url = Constants.GEOCODER_SERVER + "/geocoder?address=" + keyword + "&output=json&key=YOUR_BAIDU_MAP_KEY";
		LogUtil.error(url);
		return url;
	}

	@Override
	public HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.METHOD_GET;
	}
}
