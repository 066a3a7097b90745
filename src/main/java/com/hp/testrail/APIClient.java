/*
 * Sends TestRail API v2 requests. Each call opens a new HttpURLConnection through the given proxy,
 * sends the Basic header built once in the constructor, and parses the reply with json-simple.
 * sendGet sends no body, so the request stays a GET. sendPost serialises its data to JSON, and
 * HttpURLConnection turns a request with output into a POST. Any status other than 200 becomes an
 * APIException with the reply's "error" field, or with the raw text when the reply is not a JSON
 * object.
 */
package com.hp.testrail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

// Client of the TestRail API v2: requests <url>index.php?/api/v2<uri> with HTTP Basic auth, JSON in and out.
public class APIClient {
	private String url;
	private String auth;
	private Proxy proxy;

	public APIClient(String url, String user, String password, Proxy proxy){
		this.url = url + "index.php?/api/v2";
		this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.proxy = proxy;
	}

	public Object sendGet(String uri) throws IOException, APIException{
		return send(uri, null);
	}

	public Object sendPost(String uri, Object data) throws IOException, APIException{
		return send(uri, JSONValue.toJSONString(data));
	}

	private Object send(String uri, String body) throws IOException, APIException{
		HttpURLConnection conn = (HttpURLConnection) new URL(url + uri).openConnection(proxy);
		conn.setRequestProperty("Authorization", auth);
		conn.setRequestProperty("Content-Type", "application/json");
		if(body != null){
			conn.setDoOutput(true);
			try(OutputStream out = conn.getOutputStream()){
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
		// getErrorStream can be null when there is no body. The text is then empty and
		// JSONValue.parse gives null.
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		Object response = JSONValue.parse(text);
		if(status != 200){
			Object error = response instanceof JSONObject ? ((JSONObject) response).get("error") : text;
			throw new APIException("TestRail API returned HTTP " + status + " (" + error + ")");
		}
		return response;
	}
}
