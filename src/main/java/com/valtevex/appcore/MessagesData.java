/*
 * Keeps the messages in one private file through MyIO. readList loads the list, or an empty one
 * when the file is missing or unparsable, and writeList rewrites the whole file. The methods that
 * change the list read, modify and rewrite it under the class lock. So two appends, or an append
 * and markAllRead, in this process do not lose each other's entries.
 */
package com.valtevex.appcore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages file: a JSON object holding the list of messages under messages_list, oldest first.
 */
public class MessagesData {

	public static final String MESSAGES_FILE = "messages_data.txt";
	private static final String KEY_LIST = "messages_list";

	private static JSONArray readList(Context context) {
		return MyIO.fileToJSONArray(context, MESSAGES_FILE, KEY_LIST);
	}

	private static synchronized boolean writeList(Context context, JSONArray list) {
		try {
			return MyIO.writeStringToFile(context, MESSAGES_FILE, new JSONObject().put(KEY_LIST, list).toString());
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Also works on a missing file: the list starts empty and the first append creates the file.
	 */
	public static synchronized boolean appendMessages(Context context, JSONArray newMessages) {
		JSONArray list = readList(context);
		for (int i = 0; i < newMessages.length(); i++)
			list.put(newMessages.opt(i));
		return writeList(context, list);
	}

	public static Messages[] getMessagesFromFile(Context context) {
		JSONArray list = readList(context);
		Messages[] msgs = new Messages[list.length()];
		for (int i = 0; i < msgs.length; i++)
			msgs[i] = new Messages(list.optJSONObject(i));
		return msgs;
	}

	public static int countUnread(Context context) {
		int count = 0;
		for (Messages m : getMessagesFromFile(context))
			if (!m.isRead())
				count++;
		return count;
	}

	public static synchronized boolean markAllRead(Context context) {
		JSONArray list = readList(context);
		try {
			for (int i = 0; i < list.length(); i++)
				list.getJSONObject(i).put("read", true);
		} catch (JSONException e) {
			return false;
		}
		return writeList(context, list);
	}
}
