package cn.drarotec.client;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * A http request with String Entity
 *
 */
public abstract class AegisHttpRequestWithString implements AegisHttpClient {
	/**
	 * Owned by this request and released by close().
	 */
	private ApiCall apicall = new ApiCall();
	
	/**
	 * Chooses the Content-Type header; the int constants below are not read by this class.
	 */
	public enum CONTENT_TYPE {XML_TYPE, JSON_TYPE, FORM_TYPE};
	
	public static final int XML_TYPE = 2000;
	
	public static final int JSON_TYPE = 2001;
	
	public abstract String getRequestUrl();
	
	public abstract AegisHttpRequest.HTTP_METHOD getRequestMethod();
	
	/**
	 * A non-null cookie is sent through a fresh HttpContext on every execution.
	 */
	public Cookie getCookie(){
		return null;
	}
	
	protected Map<String, String> getHeaders(){
		return null;
	}
	
	/**
	 * Must not return null, or the switch in _execute throws NullPointerException.
	 */
	public abstract CONTENT_TYPE getContentType();
	
	/**
	 * Sent as the whole request body, encoded according to the chosen content type.
	 */
	public abstract String getStringEntity();
	
	@Override
	public AegisHttpResponse syncExecute() throws IOException, HttpException {
		return _execute();
	}

	@Override
	public void asyncExecute(final OnAsynExecute onExecute) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
			Exception ex;
			AegisHttpResponse resp;
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the main thread; only the three listed exception types become a
					// failure result.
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
				// Without a callback the request is closed immediately after completion.
				if(onExecute == null){
					AegisHttpRequestWithString.this.close();
					return;
				}
				if(result) {
					onExecute.onSuccess(resp);
				}else{
					onExecute.onFaild(ex);
				}
				// The request is released only when the callback asks for it.
				if(onExecute.close()){
					AegisHttpRequestWithString.this.close();
				}
			}};
		task.execute();
	}
	
	/**
	 * execute http request
	 * @throws IOException 
	 * @throws HttpException 
	 */
	private AegisHttpResponse _execute() throws IOException, HttpException {
		AegisHttpResponse resp = null;
		// A closed request yields null rather than an exception.
		if(apicall == null) {
			return resp;
		}
		HttpResponse hr = null;
		String responseString = "";
		
		if(getCookie() != null) {
			// a fresh context carrying the cookie supplied by the subclass
			HttpContext httpContext = new BasicHttpContext();
			CookieStore cookie = new BasicCookieStore();
			cookie.addCookie(getCookie());
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookie);
			apicall.setHttpContext(httpContext);
		}
		
		switch(getContentType()) {
			case XML_TYPE:
				// GET is sent as POST here, since a string body needs an entity-enclosing request.
				if(getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_GET || getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_POST) {
					HttpPost xml_post = apicall.createHttpPost(getRequestUrl());
					addHeaderIf(xml_post);
					xml_post.addHeader("Content-Type", "application/xml");
					hr = apicall.doHttpPost(xml_post, getStringEntity());
					responseString = apicall.paseResponse(hr);
				}else{
					HttpPut xml_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(xml_put);
					xml_put.addHeader("Content-Type", "application/xml");
					// Without a charset argument the entity uses the library's default encoding,
					// unlike the JSON and form PUT branches, which use UTF-8.
					StringEntity xmlEntity = new StringEntity(getStringEntity());
					xml_put.setEntity(xmlEntity);
					hr = apicall.doHttpPut(xml_put);
					responseString = apicall.paseResponse(hr);
				}
				break;
			case JSON_TYPE:
				if(getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_GET || getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_POST) {
					HttpPost json_post = apicall.createHttpPost(getRequestUrl());
					addHeaderIf(json_post);
					json_post.addHeader("Content-Type", "application/json");
					// doHttpPost encodes the string as UTF-8.
					hr = apicall.doHttpPost(json_post, getStringEntity());
					responseString = apicall.paseResponse(hr);
				}else{
					HttpPut json_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(json_put);
					json_put.addHeader("Content-Type", "application/json");
					StringEntity jsonEntity = new StringEntity(getStringEntity(), "UTF-8");
					json_put.setEntity(jsonEntity);
					hr = apicall.doHttpPut(json_put);
					responseString = apicall.paseResponse(hr);
				}
				break;
			case FORM_TYPE:
				if(getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_GET || getRequestMethod() == AegisHttpRequest.HTTP_METHOD.METHOD_POST) {
					// A form body is sent as one prepared string, so the caller must encode it
					// already.
					HttpPost json_post = apicall.createHttpPost(getRequestUrl());
					addHeaderIf(json_post);
					json_post.addHeader("Content-Type", "application/x-www-form-urlencoded");
					hr = apicall.doHttpPost(json_post, getStringEntity());
					responseString = apicall.paseResponse(hr);
				}else{
					HttpPut json_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(json_put);
					json_put.addHeader("Content-Type", "application/x-www-form-urlencoded");
					StringEntity jsonEntity = new StringEntity(getStringEntity(), "UTF-8");
					json_put.setEntity(jsonEntity);
					hr = apicall.doHttpPut(json_put);
					responseString = apicall.paseResponse(hr);
				}
				break;
		}
		
		resp = new AegisHttpResponse();
		resp.setCookie(apicall.getCookieStore().getCookies());
		resp.setBody(responseString);
		// hr is non-null because paseResponse threw for every status except 200.
		resp.setResponseCode(hr.getStatusLine().getStatusCode());
		// Unlike AegisHttpRequest, response headers are always copied here.
		List<Header> hlist = new ArrayList<Header>();
		for(Header h :hr.getAllHeaders()){
			hlist.add(h);
		}
		resp.setHeaders(hlist);
		return resp;
	}
	
	/**
	 * Copies the subclass headers onto a POST or PUT; does nothing when getHeaders returns null.
	 */
	private void addHeaderIf(HttpEntityEnclosingRequestBase method) {
		if(getHeaders() != null) {
			Iterator<String> keys = getHeaders().keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				method.addHeader(key, getHeaders().get(key));
			}
		}
	}
	
	/**
	 * close() is idempotent; later executions return null.
	 */
	public void close() {
		if(apicall != null) {
			apicall.close();
			apicall = null;
		}
		System.out.println("Aegis Request is closed");
	}
}
