/*
 * Wraps one pooled Apache HttpClient so callers can build GET, POST and PUT requests, send them
 * and read the reply body as a UTF-8 string. Every send method funnels through executeHttpRequest,
 * which prunes expired pooled connections, runs the request with the optional HttpContext and
 * records the client's cookie store for getCookieStore and isExpired. A typical sequence is a
 * create method, then a do method, then paseResponse. close ends the instance's pool and must come
 * last.
 */
package com.jaltenex.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * api calling class which uses the HTTP protocol
 *
 */
public class ApiCall implements IApiCall {
	/* http client */
	private DefaultHttpClient httpClient = null;
	/* timeout of api call */
	private static final int CONNECTION_TIMEOUT = 20;
	/**
	 * Read timeout in seconds; it is multiplied by 1000 where applied, giving 40000 ms.
	 */
	private static final int SO_TIMEOUT = 40;
	
	/**
	 * Cookie store taken from the client after each executed request; null until the first request
	 * runs.
	 */
	private CookieStore cookie;
	
	/**
	 * Optional context passed to every execute call; when null, the client's default context is
	 * used.
	 */
	private HttpContext httpContext;
	
	public ApiCall() {
		// The field starts null, so each ApiCall builds its own client and connection pool.
		if(httpClient == null) {
			httpClient = createHttpClient();
		}
		
	}
	
	public void setHttpContext(HttpContext httpContext){
		this.httpContext = httpContext;
	}
	
	
	/**
	 * A null store counts as expired; otherwise the result is true if any cookie is past its
	 * expiry now, and false otherwise, including for an empty store.
	 */
	public boolean isExpired(CookieStore cookie){
		boolean expired = true;
		if(cookie != null){
			for(Cookie c : cookie.getCookies()){
				if(c.isExpired(new Date())){
					return expired;
				}
			}
			return false;
		}
		
		
		return expired;
	}
	
	
	
	/**
	 * convert illegal characters to the correct url code
	 * @param params
	 */
	public static String charSetEncoding(String params){
		String encoded = "";
		try {
			// Spaces become plus signs and reserved characters become percent escapes, e.g. a b&c
			// gives a+b%26c.
			encoded = URLEncoder.encode(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
	
	public void close() {
		httpClient.getConnectionManager().closeExpiredConnections();
		httpClient.getConnectionManager().shutdown();
	}
	
	public CookieStore getCookieStore(){
		return cookie;
	}
	
	private HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
		HttpResponse hr;
		try {
			// Stale checking is turned off in createHttpParams, so connections whose keep-alive
			// has lapsed are closed here before each request.
			httpClient.getConnectionManager().closeExpiredConnections();
			if (httpContext == null) {
				hr = httpClient.execute(httpRequest);
				cookie = httpClient.getCookieStore();
			}else{
				hr = httpClient.execute(httpRequest, httpContext);
				cookie = httpClient.getCookieStore();
			}
		} catch (IOException e) {
			// Aborting releases the failed request's connection before the exception reaches the
			// caller.
			httpRequest.abort();
			throw e;
		}
		return hr;
	}
	
	@Override
	public HttpResponse doHttpPost(HttpPost httpPost, List<NameValuePair> params) throws IOException, HttpException {
		if(params != null) {
			// The body is form-urlencoded in UTF-8; with null params, any entity already set on
			// the request is kept.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		}
		
		return executeHttpRequest(httpPost);
	}
	@Override
	public HttpResponse doHttpGet(HttpGet httpGet) throws IOException, HttpException {
		return executeHttpRequest(httpGet);
	}
	@Override
	public HttpResponse doHttpPost(HttpPost httpPost) throws IOException, HttpException{
		return executeHttpRequest(httpPost);
	}

	@Override
	public HttpGet createHttpGet(String url) {
		return new HttpGet(url);
	}

	@Override
	public HttpPost createHttpPost(String url) {
		return new HttpPost(url);
	}
	
	/**
	 * 直接通过HttpURLConnection创建连接
	 * @param url
	 * @throws IOException
	 */
	public static HttpURLConnection createHttpURLConnectionPost(URL url) throws IOException {
		String tmpUrl = URLEncoder.encode(url.toString(), HTTP.UTF_8);  
        tmpUrl = tmpUrl.replace("%2F", "/");  
        tmpUrl = tmpUrl.replace("%3A", ":");  
        // The query's separators and the escapes already in the URL stay as they were; a space
        // becomes %20, as a path needs.
        tmpUrl = tmpUrl.replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20");
        URL apiUrl = new URL(tmpUrl);
		HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		// Only a 20000 ms connect timeout is set here, with no read timeout.
		connection.setConnectTimeout(CONNECTION_TIMEOUT * 1000);
		connection.setRequestMethod("GET");
		return connection;
	}
	
	
	
	/**
	 * create a specific Http Client instance
	 */
	private static DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedScheme = new SchemeRegistry();
		PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedScheme.register(new Scheme("http", sf, 80));
		HttpParams httpParams = createHttpParams();
		HttpClientParams.setRedirecting(httpParams, true);
		// Only plain http on port 80 is registered, and the thread-safe manager lets one client
		// serve several threads.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedScheme);
		return new DefaultHttpClient(ccm, httpParams);
	}
	
	private static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT * 1000);
		// Socket buffer of 8 * 256 = 2048 bytes; the timeouts are scaled from seconds to
		// milliseconds.
		HttpConnectionParams.setSocketBufferSize(params, 8 * 256);
		return params;
	}

	@Override
	public HttpResponse doHttpPut(HttpPut httpPut) throws IOException, HttpException {
		return executeHttpRequest(httpPut);
	}

	@Override
	public HttpPut createHttpPut(String url) {
		return new HttpPut(url);
	}

	@Override
	public HttpResponse doHttpPost(HttpPost httpPost, String paramObj) throws IOException, HttpException {
		httpPost.setEntity(new StringEntity(paramObj, HTTP.UTF_8));
		
		return executeHttpRequest(httpPost);
	}

	@Override
	public String paseResponse(HttpResponse resp) throws ParseException, IOException, HttpException {
		if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// Consuming the body of a rejected reply frees its connection. For example, a 404
			// throws HttpException with the message http status code is 404, and 201 is rejected
			// too.
			resp.getEntity().consumeContent();
			throw new HttpException("http status code is "+resp.getStatusLine().getStatusCode());
		} else {
			return EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
		}
	}
	
	@Override
	public HttpResponse doHttpUploadFile(HttpPost httpPost, Map<String, File> files, List<NameValuePair> params) throws IOException, HttpException {
		MultipartEntity ent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if(params != null){
			for(NameValuePair p : params){
				// Each text field is trimmed and encoded as UTF-8; params may be null, but files
				// must be given, and each key becomes its file part's field name.
				ent.addPart(p.getName(), new StringBody(p.getValue().trim(), Charset.forName(HTTP.UTF_8)));
			}
		}
		
		Iterator<String> keys = files.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			ent.addPart(key, new FileBody(files.get(key)));
		}
		httpPost.setEntity(ent);
          
        return executeHttpRequest(httpPost);	
	}
	
	public String inputStream2String(InputStream is) throws IOException {  
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		   int i=-1;  
		   while((i=is.read())!=-1){  
		    baos.write(i);  
		   }  
		   // Bytes are read one at a time and decoded with the platform's default charset rather
		   // than UTF-8.
		   return baos.toString();  
	}

}
