/*
 * Reads and writes whole UTF-8 text files in the app's private files directory, turning every
 * IOException into an empty string or false. fileToJSONArray builds on fileToString to give the
 * message and offer lists a list that is never null.
 */
package com.valtevex.appcore;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text files in the app's private files.
 */
public class MyIO {

	/** "" when the file is missing or unreadable. */
	public static String fileToString(Context context, String fileName) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			try {
				return streamToString(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/** The list stored under key in a file holding a JSON object; empty when there is none. */
	public static JSONArray fileToJSONArray(Context context, String fileName, String key) {
		JSONArray list = null;
		try {
			// An empty or non-JSON file fails to parse, and a key holding something other than an
			// array gives null, so both end in an empty list.
			list = new JSONObject(fileToString(context, fileName)).optJSONArray(key);
		} catch (JSONException e) {
		}
		return (list != null) ? list : new JSONArray();
	}

	static String streamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		// Decoding happens once over all the bytes, so a multi-byte character split between two
		// reads stays whole.
		return out.toString("UTF-8");
	}

	/** Replaces the file; false when it cannot be written. */
	public static boolean writeStringToFile(Context context, String fileName, String content) {
		try {
			// MODE_PRIVATE truncates an existing file, so content replaces it entirely.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean fileExistsInContext(Context context, String fileName) {
		return context.getFileStreamPath(fileName).exists();
	}
}
