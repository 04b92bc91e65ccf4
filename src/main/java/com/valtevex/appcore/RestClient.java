/*
 * Performs blocking HTTP requests with HttpURLConnection. fetch sends a GET, or a POST when an
 * entity is given, and returns the body as UTF-8 text. connect wraps fetch with toJSON, so callers
 * of connectJSON never see null or an exception.
 */
package com.valtevex.appcore;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * JSON requests to the dealer's server. A failed request or an answer that is not a JSON object
 * gives an empty object, so callers find none of the keys they look for.
 */
public class RestClient {

	private static final String TAG = "RestClient";
	/**
	 * Used for both the connect and the read timeout, so one request can take up to about a minute
	 * before it fails.
	 */
	private static final int TIMEOUT = 30 * 1000;

	public static JSONObject connectJSON(String url) {
		return connect(url, null);
	}

	/** Posts the entity with its own content type. */
	public static JSONObject connectJSONbyPost(String url, HttpEntity entity) {
		return connect(url, entity);
	}

	/** The answer's body, or null when the request fails. */
	static String fetch(String url, HttpEntity entity) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (entity != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			// getInputStream throws for error status codes, so such answers also end in null.
			InputStream in = conn.getInputStream();
			try {
				return MyIO.streamToString(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any exception, such as an unreachable host or a timeout, is logged with the URL and
			// turned into null.
			Log.w(TAG, url + ": " + e);
			return null;
		}
	}

	private static JSONObject connect(String url, HttpEntity entity) {
		return toJSON(fetch(url, entity));
	}

	/** An answer's body as a JSON object; empty when there is no body or it is no JSON object. */
	static JSONObject toJSON(String body) {
		try {
			// For example, a body holding a JSON array fails to parse here and gives an empty
			// object.
			if (body != null)
				return new JSONObject(body);
		} catch (Exception e) {
			Log.w(TAG, "the answer is no JSON object");
		}
		return new JSONObject();
	}
}
