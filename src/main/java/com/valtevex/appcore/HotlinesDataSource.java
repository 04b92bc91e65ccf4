/*
 * Opens a writable database when constructed and holds it until close(). storeHotlines replaces
 * hotlines_list with the server's set when its change set differs, adding a hotline_helper row for
 * each hotline id not seen before; getHotlines reads the list back by department; changeLogCount
 * adjusts a hotline's pending count. Each caller in HotlinesFragment opens an instance, uses it
 * and closes it.
 */
package com.valtevex.appcore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DatabaseHelper;
import db.TableContract.HotlinesDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hotline tables of DatabaseHelper, open until close(): hotlines_list holds the dealer's
 * numbers, hotline_helper each hotline's count of calls not yet logged with the server.
 */
public class HotlinesDataSource {

	private final SQLiteDatabase db;
	/**
	 * Holds only the cursor last returned by getDataFromHelper, which close() closes.
	 */
	private Cursor cursor;

	public HotlinesDataSource(Context context) {
		db = new DatabaseHelper(context).getWritableDatabase();
	}

	/** The hotline_helper rows: each hotline's department and its count of calls not yet logged. */
	public Cursor getDataFromHelper() {
		cursor = db.query(HotlinesDB.TABLE_HOTLINE_HELPER, null, null, null, null, null, null);
		return cursor;
	}

	/** Replaces the stored hotlines with the server's when its change set differs from theirs. */
	public void storeHotlines(int changeSet, JSONArray hotlines) {
		// The change set is compared with the largest one stored; when they are equal nothing is
		// written. With 7 stored, a server change set of 7 returns here, while 8 or 6 both replace
		// the list.
		if (changeSet == DatabaseHelper.getLargestChangeSet(db, HotlinesDB.TABLE_HOTLINES, HotlinesDB.COL_CHANGE_SET))
			return;
		// Every row is deleted before inserting, so hotlines the server no longer sends disappear;
		// hotline_helper rows are not deleted, so their counts remain.
		db.delete(HotlinesDB.TABLE_HOTLINES, null, null);
		for (int i = 0; i < hotlines.length(); i++) {
			// Missing fields take the opt defaults, 0 for the id and an empty string for the text
			// fields.
			JSONObject h = hotlines.optJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put(HotlinesDB.COL_HOTLINE_ID, h.optInt("hotline_id"));
			cv.put(HotlinesDB.COL_HOTLINE_DEPARTMENT_NAME, h.optString("department"));
			cv.put(HotlinesDB.COL_LABEL, h.optString("label"));
			cv.put(HotlinesDB.COL_NUMBER, h.optString("number"));
			cv.put(HotlinesDB.COL_CHANGE_SET, changeSet);
			db.insert(HotlinesDB.TABLE_HOTLINES, null, cv);
			// A hotline keeps its helper row, and so its count of calls not yet logged.
			Cursor helper = db.query(HotlinesDB.TABLE_HOTLINE_HELPER, null, HotlinesDB.COL_HELPER_HOTLINE_ID + "=?",
					new String[] { "" + h.optInt("hotline_id") }, null, null, null);
			// A helper row is inserted only when none exists for that hotline id, so an existing
			// count is never reset by a refresh.
			if (!helper.moveToFirst()) {
				ContentValues hv = new ContentValues();
				hv.put(HotlinesDB.COL_HELPER_HOTLINE_ID, h.optInt("hotline_id"));
				hv.put(HotlinesDB.COL_HELPER_HOTLINE_DEPARTMENT_NAME, h.optString("department"));
				db.insert(HotlinesDB.TABLE_HOTLINE_HELPER, null, hv);
			}
			helper.close();
		}
	}

	/** The stored hotlines of the department, or of every department but the given ones when exclude. */
	public ArrayList<ConfigInfo.Hotline.GroupEntity> getHotlines(boolean exclude, String... departments) {
		// Builds one placeholder per department; for example, exclude true with three departments
		// gives the department column, then NOT IN (?,?,?), with the names bound as arguments.
		// Rows come sorted by department, then by hotline id.
		StringBuilder where = new StringBuilder(HotlinesDB.COL_HOTLINE_DEPARTMENT_NAME + (exclude ? " NOT IN (" : " IN ("));
		for (int i = 0; i < departments.length; i++)
			where.append(i > 0 ? ",?" : "?");
		Cursor c = db.query(HotlinesDB.TABLE_HOTLINES, null, where.append(")").toString(), departments, null, null,
				HotlinesDB.COL_HOTLINE_DEPARTMENT_NAME + ", " + HotlinesDB.COL_HOTLINE_ID);
		ArrayList<ConfigInfo.Hotline.GroupEntity> list = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
		while (c.moveToNext())
			list.add(new ConfigInfo.Hotline.GroupEntity(c.getString(c.getColumnIndex(HotlinesDB.COL_HOTLINE_DEPARTMENT_NAME)),
					c.getString(c.getColumnIndex(HotlinesDB.COL_LABEL)), c.getString(c.getColumnIndex(HotlinesDB.COL_NUMBER)),
					c.getInt(c.getColumnIndex(HotlinesDB.COL_HOTLINE_ID))));
		c.close();
		return list;
	}

	/** Adds delta to the hotline's count of calls not yet logged, never below 0. */
	public void changeLogCount(int hotlineId, int delta) {
		// MAX(0, ...) keeps the count from going below zero: a count of 0 with delta -1 stays 0,
		// and a count of 2 with delta 1 becomes 3. An unknown id matches no row and changes
		// nothing.
		db.execSQL("UPDATE " + HotlinesDB.TABLE_HOTLINE_HELPER + " SET " + HotlinesDB.COL_LOG_COUNT + " = MAX(0, "
				+ HotlinesDB.COL_LOG_COUNT + " + ?) WHERE " + HotlinesDB.COL_HELPER_HOTLINE_ID + " = ?", new Object[] {
				delta, hotlineId });
	}

	/** Closes the last cursor given out and the database. */
	public void close() {
		if (cursor != null)
			cursor.close();
		// Each instance has its own database handle, so after close() the instance must not be
		// used again.
		db.close();
	}
}
