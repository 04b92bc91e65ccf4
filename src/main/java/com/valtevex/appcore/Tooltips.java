/*
 * Holds one tip's subject and body. It is built either from two strings or from a JSON object,
 * where optString turns a missing key into an empty string.
 */
package com.valtevex.appcore;

import org.json.JSONObject;

/**
 * One tip as the dealer's server sends it.
 */
public class Tooltips {

	private final String subject, body;

	public Tooltips(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}

	public Tooltips(JSONObject json) {
		this(json.optString("subject"), json.optString("body"));
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
