/*
 * Sends a string body to a URL supplied by a subclass, as an HTTP POST or PUT through an ApiCall,
 * and packs the status code, headers, cookies and body into a JalteNexHttpResponse. syncExecute
 * runs the request on the caller's thread. asyncExecute runs the same path on an AsyncTask and
 * hands the result or exception to a callback on the UI thread. The ApiCall field is shared state:
 * close() shuts it and nulls it, and every later execution then returns null instead of sending.
 */
package com.jaltenex.commons;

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
 * Base for string-body requests: subclasses supply URL, content type, method and body, and this
 * class builds a POST or PUT and wraps the reply in an JalteNexHttpResponse.
 */
public abstract class JalteNexHttpRequestWithString implements JalteNexHttpClient {
	/**
	 * The one ApiCall that every execution of this request uses; close() sets it to null, and that
	 * is how a closed request is detected.
	 */
	private ApiCall apicall = new ApiCall();

	/**
	 * Hook for one cookie to send. _execute calls it twice, so an override should return the same
	 * cookie each time; null means no cookie context is set.
	 */
	public Cookie getCookie() {
		return null;
	}

	/**
	 * Optional extra headers, copied onto the request by addHeaderIf before Content-Type is added;
	 * null adds none.
	 */
	protected Map<String, String> getHeaders() {
		return null;
	}
	/**
	 * _execute sends METHOD_GET and METHOD_POST as an HTTP POST with the body, and every other
	 * value as a PUT.
	 */
	public abstract JalteNexHttpRequest.HTTP_METHOD getRequestMethod();

	@Override
	public JalteNexHttpResponse syncExecute() throws IOException, HttpException {
		return _execute();
	}

	@Override
	public void asyncExecute(final OnAsynExecute onExecute) {
		// The anonymous task carries the response or exception in its own fields: doInBackground
		// fills them on the worker thread and onPostExecute reads them on the UI thread.
		new AsyncTask<Void, Void, Boolean>() {

			JalteNexHttpResponse resp;
			Exception ex;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Only IOException, HttpException and IllegalStateException become a failure. A
				// closed request returns null here and still counts as success, so onSuccess can
				// receive null.
				try {
					resp = syncExecute();
					return true;
				} catch (IOException e) {
					ex = e;
					e.printStackTrace();
				} catch (HttpException e) {
					ex = e;
					e.printStackTrace();
				} catch (IllegalStateException e) {
					ex = e;
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// With no callback the request closes itself. Otherwise the callback's close()
				// result decides whether the ApiCall is shut, so a callback can keep it open to
				// run the task again.
				if (onExecute == null) {
					close();
				} else {
					if (result) {
						onExecute.onSuccess(resp);
					} else {
						onExecute.onFaild(ex);
					}
					if (onExecute.close()) {
						close();
					}
				}
			}
		}.execute();
	}

	private JalteNexHttpResponse _execute() throws IOException, HttpException {
		// Read once, so a close() on another thread while this runs can't null it mid-request.
		ApiCall apicall = this.apicall;
		// Null here means close() has already run; the method then skips the request and returns
		// null.
		if (apicall != null) {
			String responseString = "";
			HttpResponse hr = null;
			// The cookie goes in through an HttpContext on the ApiCall. When there is no cookie,
			// whatever context the ApiCall already holds stays in place.
			if (getCookie() != null) {
				HttpContext httpContext = new BasicHttpContext();
				CookieStore cookieStore = new BasicCookieStore();
				cookieStore.addCookie(getCookie());
				httpContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);
				apicall.setHttpContext(httpContext);
			}

			// The branches differ only in the Content-Type value. For a POST the body string is
			// handed to doHttpPost; for a PUT it is wrapped here as a UTF-8 StringEntity.
			switch (getContentType()) {
			case XML_TYPE:
				if (getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_GET
						|| getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_POST) {
					HttpPost xml_post = apicall
							.createHttpPost(getRequestUrl());
					addHeaderIf(xml_post);
					xml_post.addHeader("Content-Type",
							"application/xml");
					hr = apicall.doHttpPost(xml_post,
							getStringEntity());
					responseString = apicall.paseResponse(hr);
				} else {
					HttpPut xml_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(xml_put);
					xml_put.addHeader("Content-Type",
							"application/xml");
					xml_put.setEntity(new StringEntity(getStringEntity(), "UTF-8"));
					hr = apicall.doHttpPut(xml_put);
					responseString = apicall.paseResponse(hr);
				}
				break;
			case JSON_TYPE:
				if (getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_GET
						|| getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_POST) {
					HttpPost json_post = apicall.createHttpPost(getRequestUrl());
					addHeaderIf(json_post);
					json_post
							.addHeader("Content-Type", "application/json");
					hr = apicall.doHttpPost(json_post, getStringEntity());
					responseString = apicall.paseResponse(hr);
				} else {
					HttpPut json_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(json_put);
					json_put.addHeader("Content-Type", "application/json");
					json_put.setEntity(new StringEntity(getStringEntity(),
							"UTF-8"));
					hr = apicall.doHttpPut(json_put);
					responseString = apicall.paseResponse(hr);
				}

				break;
			case FORM_TYPE:
				if (getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_GET
						|| getRequestMethod() == JalteNexHttpRequest.HTTP_METHOD.METHOD_POST) {
					HttpPost form_post = apicall.createHttpPost(getRequestUrl());
					addHeaderIf(form_post);
					form_post.addHeader("Content-Type", "application/x-www-form-urlencoded");
					hr = apicall.doHttpPost(form_post, getStringEntity());
					responseString = apicall.paseResponse(hr);
				} else {
					HttpPut form_put = apicall.createHttpPut(getRequestUrl());
					addHeaderIf(form_put);
					form_put.addHeader("Content-Type", "application/x-www-form-urlencoded");
					form_put.setEntity(new StringEntity(getStringEntity(),
							"UTF-8"));
					hr = apicall.doHttpPut(form_put);
					responseString = apicall.paseResponse(hr);
				}

				break;
			}
			JalteNexHttpResponse resp = new JalteNexHttpResponse();
			// Cookies come from the ApiCall's cookie store, so they can include ones kept from
			// earlier calls, not only ones set by this reply.
			resp.setCookie(apicall.getCookieStore().getCookies());
			resp.setBody(responseString);
			resp.setResponseCode(hr.getStatusLine().getStatusCode());
			List<Header> hlist = new ArrayList<Header>();
			for (Header h : hr.getAllHeaders()) {
				hlist.add(h);
			}
			resp.setHeaders(hlist);
			return resp;
		}
		return null;
	}

	/**
	 * Each entry is added, not set, so a key that is also added later, such as Content-Type, ends
	 * up sent twice. getHeaders is called once per entry, so it should return the same map each
	 * time.
	 */
	private void addHeaderIf(HttpEntityEnclosingRequestBase method) {
		if (getHeaders() != null) {
			Iterator<String> keys = getHeaders().keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				method.addHeader(key, getHeaders().get(key));
			}
		}
	}

	/**
	 * Calling this again is harmless: once apicall is null, only the message is printed.
	 */
	public void close() {
		if (apicall != null) {
			apicall.close();
			apicall = null;
		}
		System.out.println("Request is closed");
	}

	/**
	 * Picks the Content-Type header: application/xml, application/json or
	 * application/x-www-form-urlencoded.
	 */
	public static enum CONTENT_TYPE {
		XML_TYPE, JSON_TYPE, FORM_TYPE
	}

	public abstract CONTENT_TYPE getContentType();

	public abstract String getRequestUrl();

	/**
	 * Request body; a PUT encodes it as UTF-8.
	 */
	public abstract String getStringEntity();
}
