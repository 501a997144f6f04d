/*
 * Subclasses describe one HTTP call by supplying its URL, method and parameters, plus optional
 * headers, cookie and upload files; _execute turns these into a GET, POST or PUT on a per-request
 * ApiCall and packs the status, body, cookies and, in session mode, headers into a
 * JalteNexHttpResponse. asyncExecute runs the same synchronous path on an AsyncTask worker and
 * reports on the UI thread. After close() the ApiCall is dropped and any further execute returns
 * null.
 */
package com.jaltenex.commons;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class JalteNexHttpRequest implements JalteNexHttpClient{
	public static final int METHOD_POST = 1000;
	
	public static final int METHOD_GET = 1001;
	
	public static final int METHOD_PUT = 1002;
	
	/* api call instance*/
	private ApiCall apicall = new ApiCall();
	
	public enum HTTP_METHOD {METHOD_POST, METHOD_GET, METHOD_PUT};
	
	/**
	 * set request url of a http request
	 */
	public abstract String getRequestUrl();
	
	/**
	 * set api request method, POST, GET or PUT
	 */
	public abstract HTTP_METHOD getRequestMethod();
	
	/**
	 * set parameters of api request
	 */
	public abstract List<NameValuePair> getParameters();
	
	/**
	 * set headers of api request
	 */
	public Map<String, String> getHeaders(){
		// Null means no extra headers are added to the request.
		return null;
	}
	
	/**
	 * set state of this http request
	 */
	public boolean inSession(){
		// When true, _execute copies every header of the reply into the response; otherwise its
		// headers stay null.
		return false;
	}
	/**
	 * upload file and parameters for a http-post request
	 */
	public Map<String, File> getUploadFile(){
		// A non-null map sends a POST through doHttpUploadFile, whether or not parameters are also
		// given.
		return null;
	}
	
	/**
	 * get Cookie to be add into http request
	 */
	public Cookie getCookie(){
		// A non-null cookie makes _execute give the ApiCall a new context holding only this cookie
		// before sending.
		return null;
	}
	
	/**
	 * close the http request , release resource
	 */
	public void close() {
		// Repeated calls are harmless, because the second one finds apicall already null.
		if(apicall != null) {
			apicall.close();
			apicall = null;
		}
		System.out.println("JalteNex Request is closed");
	}
	
	@Override
	public JalteNexHttpResponse syncExecute() throws IOException, HttpException{
		return _execute();
	}
	
	@Override
	public void asyncExecute(final OnAsynExecute onExecute) {
		// doInBackground runs on a worker thread and onPostExecute on the UI thread; the fields ex
		// and resp hand the outcome from one to the other.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
			Exception ex;
			JalteNexHttpResponse resp;
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					resp = syncExecute();
				}catch (IOException e){
					ex = e;
					e.printStackTrace();
					return false;
				}catch (HttpException e){
					ex = e;
					e.printStackTrace();
					return false;
				}catch (IllegalStateException e) {
					ex = e;
					e.printStackTrace();
					return false;
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// With no callback the request is closed as soon as the call ends.
				if(onExecute == null){
					JalteNexHttpRequest.this.close();
					return;
				}
				if(result) {
					onExecute.onSuccess(resp);
				}else{
					onExecute.onFaild(ex);
				}
				// If the callback's close() returns false, the ApiCall is kept, so the same
				// request can be executed again.
				if(onExecute.close()){
					JalteNexHttpRequest.this.close();
				}
			}};
		task.execute();
	}
	
	/**
	 * execute get, post, put http request to the api
	 */
	private JalteNexHttpResponse _execute() throws IOException, HttpException {
		JalteNexHttpResponse resp = null;
		// Read once: a close() on another thread while this runs leaves this request's ApiCall shut
		// down (its calls then fail with an exception) instead of null.
		ApiCall apicall = this.apicall;
		
		if(apicall == null) {
			// A closed request gives null, and asyncExecute then passes that null to onSuccess.
			return resp;
		}
		HttpResponse hr = null;
		String responseString = "";
		
		if(getCookie() !=  null ){
			// a fresh context carrying the cookie supplied by the subclass
			HttpContext httpContext = new BasicHttpContext();
			CookieStore cookie = new BasicCookieStore();
			cookie.addCookie(getCookie());
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookie);
			apicall.setHttpContext(httpContext);
		}
		
		// A null method from the subclass makes this switch throw a NullPointerException.
		switch(getRequestMethod()) {
		case METHOD_GET:
			HttpGet get = apicall.createHttpGet(getRequestUrl());
			// getHeaders() is called again for each key, so it must return the same map on every
			// call.
			if(getHeaders() != null) {
				Iterator<String> keys = getHeaders().keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					get.addHeader(key, getHeaders().get(key));
				}
			}
			hr = apicall.doHttpGet(get);
			responseString = apicall.paseResponse(hr);
			break;
		case METHOD_POST:
			HttpPost post = apicall.createHttpPost(getRequestUrl());
			if(getHeaders() != null) {
				Iterator<String> keys = getHeaders().keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					post.addHeader(key, getHeaders().get(key));
				}
			}
			// Parameters and upload files give four cases: neither, files only, parameters only,
			// or both.
			if(getParameters() == null) {
				if(getUploadFile() != null){
					hr = apicall.doHttpUploadFile(post, getUploadFile() , null);
				}else{
					hr = apicall.doHttpPost(post);
				}
				responseString = apicall.paseResponse(hr);
			}else{
				if(getUploadFile() != null){
					hr = apicall.doHttpUploadFile(post, getUploadFile() , getParameters());
				}else{
					hr = apicall.doHttpPost(post, getParameters());
				}
				
				responseString = apicall.paseResponse(hr);
			}
			
			break;
		case METHOD_PUT:
			HttpPut put = apicall.createHttpPut(getRequestUrl());
			if(getHeaders() != null) {
				Iterator<String> keys = getHeaders().keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					put.addHeader(key, getHeaders().get(key));
				}
			}
			// A PUT sends only its headers; parameters and upload files are not used.
			hr = apicall.doHttpPut(put);
			responseString = apicall.paseResponse(hr);
			break;
		}
		
		resp = new JalteNexHttpResponse();
		// Cookies are read from the ApiCall's cookie store after the call.
		resp.setCookie(apicall.getCookieStore().getCookies());
		resp.setBody(responseString);
		resp.setResponseCode(hr.getStatusLine().getStatusCode());
		if(inSession()){
			List<Header> hlist = new ArrayList<Header>();
			for(Header h :hr.getAllHeaders()){
				hlist.add(h);
			}
			resp.setHeaders(hlist);
		}
		return resp;
	}
	
	
}
