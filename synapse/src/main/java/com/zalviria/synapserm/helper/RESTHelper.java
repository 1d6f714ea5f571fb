package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Helper for REST calls against the Jira base URL and for pulling values out of JSON text by
 * dot-separated paths; every call builds its own HttpClient with the shared 60 second timeouts.
 */
public class RESTHelper {
	private static Logger log = Logger.getLogger(RESTHelper.class);
		
	/**
	 * Logs in through /rest/auth/1/session with Basic auth, then on 200 issues a second GET to
	 * url. On 200 the second call's response is returned, so callers read the body of url.
	 */
	public HttpResponse doGet(String url, String userName, String password) throws IOException {
		log.debug("HttpGet for URL:" + url);
		
		String contextPath = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		String sessionUrl = contextPath+"/rest/auth/1/session";
		
		HttpClient client = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet(sessionUrl);
		
		request.setConfig(getRequestConfig());
		request.addHeader("accept", "application/json");
		request.addHeader(this.getBasicAuthHeader(userName, password));
		HttpResponse httpResponse = client.execute(request);
		Header[] headers = httpResponse.getAllHeaders();
			for (Header header : headers) {
				if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
					log.debug("i am in&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
				}
			}
		// Any status other than exactly 200 skips the second request and returns the session
		// response as is.
		if(httpResponse.getStatusLine().getStatusCode() == 200){
		HttpClient dClient = HttpClientBuilder.create().build();
		HttpGet dRequest = new HttpGet(url);
		dRequest.setConfig(getRequestConfig());
		log.debug("url : "+url);
		dRequest.addHeader("accept", "application/json");
		BasicCookieStore cookieStore = new BasicCookieStore();
		// Set-Cookie values from the session reply are replayed as Cookie request headers, matched
		// by header name ignoring case.
		for (Header header2 : headers) {
			if ("Set-Cookie".equalsIgnoreCase(header2.getName())) {
				log.debug("i am in&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
				dRequest.addHeader("Cookie", header2.getValue().split(";")[0]);
			}
		}
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute("http.cookie-store", cookieStore);
		HttpResponse dResponse = dClient.execute(dRequest, localContext);
		log.debug("reposen 2 : "+dResponse);
		return dResponse;
		}
		return httpResponse;
	}
	
	/**
	 * Must run inside a servlet request with cookies, since getCookies() returns null when the
	 * request carries none. The authorization value is sent both as the raw cookie header and as
	 * the Basic password for user "JSESSIONID".
	 */
	public HttpResponse doGet(String url, String authorization) throws IOException {
		log.debug("HttpGet for URL:" + url);
		HttpClient client = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet(url);
		request.setConfig(getRequestConfig());
		HttpServletRequest servletRequest =	ExecutingHttpRequest.get();
		request.addHeader("accept", "application/json");
		request.addHeader("cookie", authorization);
		request.addHeader(this.getBasicAuthHeader("JSESSIONID", authorization));
		BasicCookieStore cookieStore = new BasicCookieStore();
		BasicClientCookie cookieCandidate = null;
		for (Cookie cookie : servletRequest.getCookies()) {
			log.debug("cookie : "+cookie.getName());
			// Only the first JSESSIONID cookie is copied, matched ignoring case.
			if ("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
				cookieCandidate = new BasicClientCookie(cookie.getName(),
						cookie.getValue());
				cookieCandidate.setDomain(cookie.getDomain());
				cookieCandidate.setPath(cookie.getPath());
				cookieCandidate.setVersion(cookie.getVersion());
				cookieCandidate.setSecure(cookie.getSecure());
				break;
			}
		}
		cookieStore.addCookie(cookieCandidate);
		log.debug("cookie : has set");
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute("http.cookie-store", cookieStore);
		return client.execute(request,localContext);
	}
	
	
	public HttpResponse doPost(String url, String userName, String password) throws IOException {
		return doPost(url, userName, password, null);
	}
	
	public HttpResponse doPost(String url, String userName, String password, List<NameValuePair> postParams) throws IOException {
		return doPost(url, userName, password, postParams, null);
	}
	
	/**
	 * Extra headers go on after accept and Authorization and are added, not replaced. A null
	 * postParams sends no body; otherwise the params are form-encoded as UTF-8.
	 */
	public HttpResponse doPost(String url, String userName, String password, List<NameValuePair> postParams, List<Header> additionalHeader) throws IOException {
		log.debug("HttpPost for URL:" + url);
		
		HttpClient client = HttpClientBuilder.create().build();
		HttpPost request = new HttpPost(url);
		
		request.setConfig(getRequestConfig());
		request.addHeader("accept", "application/json");
		request.addHeader(this.getBasicAuthHeader(userName, password));
		
		//Add additional headers if any
		if(additionalHeader != null && additionalHeader.size() > 0) {
			for(Header header : additionalHeader) {
				request.addHeader(header);
			}
		}
		
		//Add parameters if any
		if(postParams != null)
			request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		
		return client.execute(request);
	}
	
	/**
	 * Returns null for any status other than 200.
	 */
	public String doGetAsJSON(String url, String userName, String password) throws IOException {
		log.debug("HttpGet as JSON");
		HttpResponse response = doGet(url, userName, password);
		
		log.debug("Status code : " + response.getStatusLine().getStatusCode());
		String returnVal=null;
		
		if(response.getStatusLine().getStatusCode() == 200)
			returnVal = getJSONFromResponse(response);
		
		return returnVal;//Else return null
	}
	
	/**
	 * readLine strips line terminators and lines are joined directly, so multi-line bodies come
	 * back on one line; bytes are decoded as UTF-8.
	 */
	public String getJSONFromResponse(HttpResponse response) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
		StringBuffer buff = new StringBuffer();
		String line;
		
		while ((line = reader.readLine()) != null) {
        	buff.append(line);
        }
        
		return buff.toString();
	}
	
	/**
	 * Encodes "user:password" with the platform charset, e.g. "a:b" gives "Basic YTpi".
	 */
	private Header getBasicAuthHeader(String userName, String password) {
		String authCredentials = userName + ":" + password;
		return new BasicHeader("Authorization", "Basic " 
		                                  + Base64.getEncoder().encodeToString(authCredentials.getBytes()));
	}
	
	
	/**
	 * The same 60 000 ms limit applies to waiting for a pooled connection, connecting and socket
	 * inactivity.
	 */
	private RequestConfig getRequestConfig() {
		final int CONNECTION_TIMEOUT_MS = 60 * 1000; // Timeout in millis.. We are taking it as 60 seconds here
	    return RequestConfig.custom()
	        .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
	        .setConnectTimeout(CONNECTION_TIMEOUT_MS)
	        .setSocketTimeout(CONNECTION_TIMEOUT_MS)
	        .build();
	}
	
	/**
	 * Returns the first match, or "" when the path yields nothing.
	 */
	public String getValueFromJSONString(String json, String path) throws JSONException {
		JSONObject obj = new JSONObject(json);
		List<String> values = new ArrayList<String>();
		
		parseJSON(obj, path, values);
		
		return values.size() > 0 ? values.get(0) : "";
	}
	
	public List<String> getMultiValueFromJSONString(String json, String path) throws JSONException {
		JSONObject obj = new JSONObject(json);
		List<String> values = new ArrayList<String>();
		
		parseJSON(obj, path, values);
		
		return values;
	}
	
	/**
	 * Walks a dot path such as "a.b.c". The consumed segment and its dot are trimmed before the
	 * lookup, so path always holds what is left after the current key. At an array, each object
	 * element is searched with that rest, or each element is a value when no rest is left, and
	 * this walk stops.
	 */
	private void parseJSON(Object obj, String path, List<String> values) throws JSONException {
		String[] seg = path.split("\\.");
		boolean isLoopBroken = false;
		
		for(String element : seg) {
			// Once a non-object value is reached, the remaining segments are ignored and that
			// value is the result, e.g. "a.b" with "a":"x" gives "x".
			if(obj != null && obj instanceof JSONObject) {
				boolean hasRest = path.length() > element.length();
				if(hasRest) { //Store the remaining path for later use at proper place
					path = path.substring(element.length()+1);
				}
				obj = ((JSONObject) obj).get(element);
				/*
				 * If the obj is instance of JSONArray then first break this seg and do recursive call 
				 * over all the objects in the JSONArray with remaining path, so that every instance 
				 * can provide their respective values.
				 * */			
				if(obj instanceof JSONArray) {
					JSONArray arr = (JSONArray) obj;
					
					for(int i=0; i<arr.length(); i++) {
						Object item = arr.get(i);
						if(hasRest && item instanceof JSONObject) {
							parseJSON(item, path, values);
						} else if(!hasRest) {
							values.add(item.toString());
						}
					}
					
					isLoopBroken = true;
					break;
				}				
			}
		}
		
		// Values whose string form is "[]" are not collected; objects come out as JSON text.
		if(!isLoopBroken && !"[]".equals(obj.toString())) {
			System.out.println("Adding : "+obj.toString());
			values.add(obj.toString());
		}			
	}
	
	/**
	 * Only '/' counts as separator; with none, lastIndexOf gives -1 and the whole string is
	 * returned, e.g. "dir/a.txt" gives "a.txt".
	 */
	public String getFileNameFromPath(String filePath) {		
		return filePath.substring(filePath.lastIndexOf("/")+1);
	}

	public String restify(String url) {
		return null;
	}

}
