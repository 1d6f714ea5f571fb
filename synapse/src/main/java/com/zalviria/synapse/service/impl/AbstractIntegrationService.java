/*
 * Gives integration services shared plumbing for calling remote HTTP endpoints with Basic
 * authentication and reading JSON or XML back. Each GET or POST builds a fresh client with the
 * same 60-second timeouts, JSON accept header and authorization header. doGetAsJSON adds a status
 * check that turns any non-200 reply into an exception. Dotted paths pull string values out of
 * JSON text through a recursive walk that fans out over arrays, and uploaded XML results are fed
 * through a SAX parser into a handler chosen by test type. Subclasses supply restify.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.automation.bean.AutomationResultBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.exception.UnexpectedStatusCodeException;
import com.zalviria.synapse.handler.SynapseAutomationHandler;
import com.zalviria.synapse.service.AutomationParserHandlerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public abstract class AbstractIntegrationService {
	
	private static Logger log = Logger.getLogger(AbstractIntegrationService.class);
	
	/**
	 * Returns the raw response, so the caller owns its entity and must read or consume it; no
	 * status check is done here.
	 */
	protected HttpResponse doGet(String url, String username, String password) throws IOException {
		log.debug("HttpGet for URL:" + url);
		
		HttpClient client = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet(url);
		request.setConfig(getRequestConfig());
		request.addHeader("accept", "application/json");
		request.addHeader(getBasicAuthHeader(username, password));

		return client.execute(request);
	}
	
	/**
	 * The shorter doPost forms pass null for parameters and headers, which the full form treats as
	 * no body and no extra headers.
	 */
	protected HttpResponse doPost(String url, String username, String password) throws IOException {
		return doPost(url, username, password, null);		
	}

	protected HttpResponse doPost(String url, String username, String password, List<NameValuePair> postParams) throws IOException {
		return doPost(url, username, password, postParams, null);		
	}
	protected HttpResponse doPost(String url, String username, String password, List<NameValuePair> postParams, List<Header> additionalHeader) throws IOException {
		log.debug("HttpPost for URL:" + url);

		HttpClient client = HttpClientBuilder.create().build();
		HttpPost request = new HttpPost(url);
		request.setConfig(getRequestConfig());
		request.addHeader("accept", "application/json");
		request.addHeader(getBasicAuthHeader(username, password));

		// Extra headers are added after the defaults with addHeader, which appends rather than
		// replaces, so a repeated accept or authorization header is sent alongside the first.
		if(additionalHeader != null && additionalHeader.size() > 0){		
			for(Header header : additionalHeader){
				request.addHeader(header);
			}
		}
		if(postParams != null) {
			// Parameters become a form-urlencoded body encoded as UTF-8; with null parameters the
			// POST carries no entity.
			request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		}

		return client.execute(request);
	}
	
	protected String doGetAsJSON(String url, String username, String password) throws UnexpectedStatusCodeException, IOException {
		log.debug("HttpGet as JSON");
		HttpResponse response = doGet(url, username, password);
		
		log.debug("Status code : " + response.getStatusLine().getStatusCode());
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return getJSONFromResponse(response);
		}
		else {
			// The body of a non-200 reply is consumed, which releases the connection resources,
			// before the status code is thrown as UnexpectedStatusCodeException.
			EntityUtils.consume(response.getEntity());
			throw new UnexpectedStatusCodeException(response.getStatusLine().getStatusCode());
		}
	}

	protected String getJSONFromResponse(HttpResponse response) throws IOException {
		// The body is decoded as UTF-8. readLine drops line
		// breaks, so lines are joined with none between them.
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
		StringBuffer buff = new StringBuffer();
		String line;

		while((line = reader.readLine())!=null) {
			buff.append(line);
		}
		
		return buff.toString();
	}

	private Header getBasicAuthHeader(String username, String password) {
		// getBytes() here uses the platform default charset; for user a and password b the header
		// value is Basic YTpi.
		final String credentials = username + ":" + password;
		return new BasicHeader(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
	}

	private RequestConfig getRequestConfig() {
		// The same 60000 ms limit applies to leasing a connection, opening the socket, and waiting
		// for data.
		final int CONNECTION_TIMEOUT_MS = 60 * 1000;
		return RequestConfig.custom()
				.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
				.setConnectTimeout(CONNECTION_TIMEOUT_MS)
				.setSocketTimeout(CONNECTION_TIMEOUT_MS)
				.build();
	}
	
	protected abstract String restify(String url);
	
	protected String getValueFromJSONString(String json, String path) throws JSONException {
		Object obj = new JSONObject(json);
		List<String> values = new ArrayList<String>();
		parseJSON(obj, path, values);
		
		// Yields the first match, or an empty string when the path matched nothing.
		return (values.size() > 0) ? values.get(0) : "";
	}
	
	protected List<String> getMultiValueFromJSONString(String json, String path) throws JSONException {
		Object obj = new JSONObject(json);
		List<String> values = new ArrayList<String>();
		parseJSON(obj, path, values);
		
		return values;
	}
	
	private void parseJSON(Object obj, String path, List<String> values) throws JSONException {
		// Walks the path one segment at a time and cuts path down to the part after the current
		// segment, so that on reaching an array the rest can go to a recursive call for each
		// element. For {"a":[{"b":1},{"b":2}]} and path a.b, segment a leaves path b, finds an
		// array, and the recursion adds "1" then "2".
		String seg[] = path.split("\\.");
		boolean isLoopBroken = false;
		
		for(String element : seg) {
			// Once obj stops being a JSONObject, the later segments are skipped and the value
			// reached so far is the one added below.
			if(obj != null && obj instanceof JSONObject) {
				// Cut down the path
				boolean hasRest = path.length() > element.length();
				if(hasRest) {
					path = path.substring(element.length() + 1);
				}
				
				obj = ((JSONObject) obj).get(element);
				// An array ends the walk here: with path left over, only object elements are
				// searched further and other elements are skipped; on the last segment each
				// element's string form is added.
				if(obj instanceof JSONArray) {
					JSONArray arr = (JSONArray) obj;
					for(int i = 0; i < arr.length(); ++i) {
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
		
		// Reached without an array, the final value is added as a string unless its string form is
		// "[]"; for {"a":{"b":1}} and path a.b the walk ends at 1 and adds "1".
		if(!isLoopBroken && !"[]".equals(obj.toString())) {
			System.out.println("Adding : "+ obj.toString());
			values.add(obj.toString());
		}
	}

	protected String getFileNameFromPath(String filePath) {
		// Keeps only what follows the last forward slash: a/b/c.xml gives c.xml, and a path with
		// no slash comes back whole because lastIndexOf returns -1.
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	protected AutomationResultBean parseTestResult(InputStream inputStream, AutomationParserHandlerFactory handlerFactory, String testType) {
		SynapseAutomationHandler handler = null;
		try {
			handler = handlerFactory.getHandler(testType);
			
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
			// Do not resolve external entities or DTDs from uploaded result files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = null;
			parser = factory.newSAXParser();
			// The parser pushes SAX events into the handler, which builds up the result read back
			// on the next line.
			parser .parse(inputStream, handler);
			return handler.getAutomationResultBean();
		} catch (IOException e) {
			log.debug(e.getMessage(), e);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			log.debug(e.getMessage(), e);
		} catch (SAXException e) {
			log.debug(e.getMessage(), e);
		}
		
		// Every caught failure, including an unknown test type rejected by the factory, is logged
		// only at debug level and ends here, so callers receive null and must check for it.
		return null;
	}
	
}
