package com.valtevex.appcore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DatabaseHelper;
import db.TableContract;

/**
 * The hotline tables of DatabaseHelper, open until close().
 */
public class HotlinesDataSource {

	private final SQLiteDatabase db;
	private Cursor cursor;

	public HotlinesDataSource(Context context) {
		db = new DatabaseHelper(context).getWritableDatabase();
	}

	/** The hotline_helper rows: each hotline's department and its count of calls not yet logged. */
	public Cursor getDataFromHelper() {
		cursor = db.query(TableContract.HotlinesDB.TABLE_HOTLINE_HELPER, null, null, null, null, null, null);
		return cursor;
	}

	/** Closes the last cursor given out and the database. */
	public void close() {
		if (cursor != null)
			cursor.close();
		db.close();
	}
}
