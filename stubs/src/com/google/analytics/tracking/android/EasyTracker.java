/*
 * Stand-in for the analytics service's EasyTracker (not served): one Tracker per process whose
 * client id is made once per install and kept in the app's shared preferences.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker(String clientId) {
		super(clientId);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			SharedPreferences prefs = context.getApplicationContext()
					.getSharedPreferences("analytics", Context.MODE_PRIVATE);
			String cid = prefs.getString("cid", null);
			if (cid == null) {
				cid = UUID.randomUUID().toString();
				prefs.edit().putString("cid", cid).commit();
			}
			instance = new EasyTracker(cid);
		}
		return instance;
	}
}
