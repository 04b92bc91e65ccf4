/*
 * Keeps the location list in the local database and copies it into static arrays. fetchLocations
 * requests the list asynchronously. store replaces the table only when the answer's change set
 * differs from the largest stored one. setLocations then always refills StaticConfig from the
 * table, so the arrays match the stored rows even when the request fails.
 */
package com.valtevex.appcore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DatabaseHelper;
import db.TableContract.LocationsDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dealer's locations: fetched from the server into locatios_db, and the LOCS_ arrays of
 * StaticConfig filled from the rows whose flags enable them.
 */
public class ServiceLocations {

	/** Fetches in the background; a change set other than the stored one replaces the stored rows. */
	public static void fetchLocations(final Context context) {
		new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String result) {
				// Without an answer the stored locations stay.
				JSONObject answer = RestClient.toJSON(result);
				// An answer without locations, including the empty object from a failed request,
				// leaves the table untouched.
				if (answer.has("locations"))
					store(context, answer.optInt("changeset"), answer.optJSONArray("locations"));
				setLocations(context);
			}
		}, 1).execute(StaticConfig.API_FETCH_LOCATIONS);
	}

	private static void store(Context context, int changeSet, JSONArray locations) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// For example, a stored 5 and a received 5 change nothing, while 6, or even 4, deletes all
		// rows and inserts the new list.
		if (changeSet != DatabaseHelper.getLargestChangeSet(db, LocationsDB.TABLE_LOCATIONS, LocationsDB.COL_LOC_CHANGE_SET)) {
			db.delete(LocationsDB.TABLE_LOCATIONS, null, null);
			for (int i = 0; i < locations.length(); i++) {
				JSONObject l = locations.optJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put(LocationsDB.COL_LOC_NAME, l.optString("name"));
				// Missing flags read as 0, which namesWith treats as disabled.
				cv.put(LocationsDB.COL_LOC_SERVICE_ENABLED, l.optInt("service"));
				cv.put(LocationsDB.COL_LOC_CHAT_ADVISOR_ENABLED, l.optInt("chat_advisor"));
				cv.put(LocationsDB.COL_LOC_CHAT_CEO_ENABLED, l.optInt("chat_ceo"));
				cv.put(LocationsDB.COL_LOC_ENQUIRY_ENABLED, l.optInt("enquiry"));
				cv.put(LocationsDB.COL_LOC_PAYMENT_ENABLED, l.optInt("payment"));
				cv.put(LocationsDB.COL_LOC_TEST_DRIVE_ENABLED, l.optInt("test_drive"));
				// Each row stores the change set, so the next fetch can compare against it.
				cv.put(LocationsDB.COL_LOC_CHANGE_SET, changeSet);
				db.insert(LocationsDB.TABLE_LOCATIONS, null, cv);
			}
		}
		db.close();
	}

	public static void setLocations(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		StaticConfig.LOCS_SERVICE_STATIONS = namesWith(db, LocationsDB.COL_LOC_SERVICE_ENABLED);
		StaticConfig.LOCS_CHAT_CEO = namesWith(db, LocationsDB.COL_LOC_CHAT_CEO_ENABLED);
		StaticConfig.LOCS_CHAT_ADVISOR = namesWith(db, LocationsDB.COL_LOC_CHAT_ADVISOR_ENABLED);
		StaticConfig.LOCS_ENQUIRY = namesWith(db, LocationsDB.COL_LOC_ENQUIRY_ENABLED);
		db.close();
	}

	private static String[] namesWith(SQLiteDatabase db, String flagColumn) {
		// Only rows whose flag column equals 1 are selected, in the order the query returns them.
		Cursor c = db.query(LocationsDB.TABLE_LOCATIONS, new String[] { LocationsDB.COL_LOC_NAME }, flagColumn + "=?",
				new String[] { "1" }, null, null, null);
		ArrayList<String> names = new ArrayList<String>();
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		// When no rows match, the result is an empty array, not null.
		return names.toArray(new String[names.size()]);
	}
}
