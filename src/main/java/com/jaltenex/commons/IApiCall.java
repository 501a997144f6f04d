/*
 * Defines how callers make HTTP calls: build a request from a URL with a create method, send it
 * with the matching do method, then read the body with paseResponse. A failure status surfaces as
 * HttpException, and I/O failures as IOException.
 */
package com.jaltenex.commons;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

public interface IApiCall {
	public HttpResponse doHttpPost(HttpPost httpPost, List<NameValuePair> params) throws IOException , HttpException;
	public HttpResponse doHttpPost(HttpPost httpPost, String params)throws IOException , HttpException;
	public HttpResponse doHttpPost(HttpPost httpPost)throws IOException , HttpException;
	public HttpResponse doHttpPut(HttpPut httpPut)throws IOException , HttpException;
	public HttpGet createHttpGet(String url) ;
	public HttpPost createHttpPost(String url);
	public HttpPut createHttpPut(String url);
	public HttpResponse doHttpGet(HttpGet httpGet)throws IOException , HttpException;
	/**
	 * Returns the body only for status 200, and throws HttpException for every other code.
	 */
	public String paseResponse(HttpResponse resp) throws ParseException, IOException , HttpException;
	public HttpResponse doHttpUploadFile(HttpPost httpPost, Map<String, File> files, List<NameValuePair> params) throws IOException , HttpException;
}
