/*
 * Stand-in for the analytics service's Tracker (the analytics library is not served): it logs each
 * hit and keeps it in memory instead of sending it anywhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String clientId) {
		fields.put("&cid", clientId);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> kept = new HashMap<String, String>(fields);
		kept.putAll(hit);
		hits.add(kept);
		Log.i("Tracker", "hit " + kept);
	}

	public String get(String key) {
		return fields.get(key);
	}
}
