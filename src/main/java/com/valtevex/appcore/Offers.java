/*
 * Holds one offer's title, text and image file name, read once from its JSON object, and missing
 * keys become empty strings.
 */
package com.valtevex.appcore;

import org.json.JSONObject;

/**
 * One offer as the dealer's server sends it; its image is a file in the app's private files.
 */
public class Offers {

	private final String title, text, image;

	public Offers(JSONObject json) {
		title = json.optString("title");
		text = json.optString("text");
		image = json.optString("img");
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}
}
