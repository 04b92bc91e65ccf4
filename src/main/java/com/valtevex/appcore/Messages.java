/*
 * Wraps one stored message object in an immutable value whose fields are read once in the
 * constructor, and the message list reads them through the getters.
 */
package com.valtevex.appcore;

import org.json.JSONObject;

/**
 * One message of the messages file, with the fields BackgroundService writes. cfa_type 1 makes
 * cfa_details a number to call.
 */
public class Messages {

	private final int id, cfaType;
	private final String subject, text, date, image, cfaDetails;
	private final boolean read;

	/**
	 * Missing keys give defaults: 0 for id and cfa_type, an empty string for the text fields, and
	 * false for read, so an entry without read counts as unread.
	 */
	public Messages(JSONObject json) {
		id = json.optInt("id");
		subject = json.optString("subject");
		text = json.optString("text");
		date = json.optString("date");
		image = json.optString("img");
		read = json.optBoolean("read");
		cfaType = json.optInt("cfa_type");
		cfaDetails = json.optString("cfa_details");
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}

	public String getImage() {
		return image;
	}

	public boolean isRead() {
		return read;
	}

	public int getCfaType() {
		return cfaType;
	}

	public String getCfaDetails() {
		return cfaDetails;
	}
}
