/*
 * Stores chat messages in one SQLite table and creates the hotline, hotline helper and location
 * tables whose names TableContract repeats. Each public instance method opens the database through
 * SQLiteOpenHelper, runs one query or write, and closes the database before returning, so callers
 * never hold a connection. Message reads pass their cursor to getMessagesFromCursor, which turns
 * rows into ChatMessages and closes the cursor. Rows to send are picked by delivery_flag and
 * sending_started_at in selectForSending. The two shared formatters convert between the server's
 * time text and the display text kept in the timestamp column.
 */
package db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtevex.appcore.ChatMessages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "DatabaseHelper";

	/**
	 * Opening a database stored under a lower version runs onUpgrade; a fresh install runs
	 * onCreate.
	 */
	private static final int DB_VERSION = 35;
	private static final String DB_NAME = "chat_database";
	
	private static final String TABLE_CHAT_NAME = "chat_list";
	public static final String COL_CHAT_MSG_ID = "_id",
								COL_CHAT_MSG = "message",
								COL_CHAT_SENDER = "sender",
								COL_CHAT_RECEIVER = "receiver",
								COL_CHAT_TYPE = "type",
								COL_CHAT_READ_FLAG = "read_flag",
								COL_CHAT_CITY = "city_name",
								COL_CHAT_DELIVERY_FLAG = "delivery_flag",
								COL_CHAT_TIMESTAMP = "timestamp",
								COL_CHAT_SENDING_STARTED_AT = "sending_started_at",
								COL_CHAT_SERVER_MSG_ID = "server_msg_id";


	/**
	 * Alias of the MAX column in getLargestServerMsgId, which reads the value back by this name.
	 */
	public static final String DERIVED_COL_LARGEST_MSG_ID = "largest_msg_id";

	/**
	 * Display format: the time, a line break, then the day, short month name and year;
	 * getServerTimeString and getCurrentTime produce it.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm\ndd MMM yyyy");

	/**
	 * Server time format, also written into sending_started_at so that JULIANDAY in
	 * selectForSending can parse both sides of its subtraction.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DatabaseHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// New rows default to delivery_flag -2, which selectForSending treats as waiting to send,
		// and to server_msg_id -1 when no server id is given.
		String createOutChatTableCmd = "CREATE TABLE " + TABLE_CHAT_NAME + " (";
		createOutChatTableCmd += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		createOutChatTableCmd += "server_msg_id INTEGER DEFAULT -1, ";
		createOutChatTableCmd += "message TEXT, ";
		createOutChatTableCmd += "sender INTEGER, ";
		createOutChatTableCmd += "receiver INTEGER, ";
		createOutChatTableCmd += "type INTEGER, ";
		createOutChatTableCmd += "city_name VARCHAR(100) DEFAULT '', ";
		createOutChatTableCmd += "read_flag INTEGER DEFAULT 0, ";
		createOutChatTableCmd += "delivery_flag INTEGER DEFAULT -2, ";
		createOutChatTableCmd += "sending_started_at TIMESTAMP, ";
		createOutChatTableCmd += "timestamp VARCHAR(20) DEFAULT '00:00, 00 Xxx 0000');";
		db.execSQL(createOutChatTableCmd);

		// The same three statements run in onUpgrade.
		db.execSQL(createHotlineTable);
		db.execSQL(createHotlineHelperTable);
		db.execSQL(createLocationsTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The statements run in order and share one catch: if a table already exists, its CREATE
		// throws, every statement after it in this block is skipped, and only a log entry remains.
		try{
			db.execSQL(createHotlineTable);
			db.execSQL(createHotlineHelperTable);
			db.execSQL(createLocationsTable);
			db.execSQL("ALTER TABLE " + TABLE_CHAT_NAME + " ADD COLUMN sending_started_at TIMESTAMP ");
		}catch(SQLException se){
			Log.e(TAG, "sending_started_at column exists already, I guess!\n" + se.getMessage());
		}
		// Every row, old or new, gets the current server time as sending_started_at, so a row with
		// delivery_flag 0 only counts as stuck 15 minutes after the upgrade.
		ContentValues cv = new ContentValues();
		cv.put("sending_started_at",getCurrentServerTime());
		db.update(TABLE_CHAT_NAME, cv, null, null);
		
		// Kept in its own try so that a failure in the block above does not stop this column from
		// being added.
		try{
			db.execSQL("ALTER TABLE " + TABLE_CHAT_NAME + " ADD COLUMN city_name VARCHAR(100) DEFAULT '' ");
		}catch(SQLException se){
			Log.e(TAG, "city_name column exists already, I guess!\n" + se.getMessage());
		}
	}

	/**
	 * Matches on the local _id and returns the number of rows changed, which is 0 if no row has
	 * that id.
	 */
	public int update(int rowId, ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		int rowsUpdated = db.update(TABLE_CHAT_NAME, cv, COL_CHAT_MSG_ID + "=?", new String[]{rowId + ""});
		db.close();
		return rowsUpdated;
	}
	
	/**
	 * Returns the new _id, or -1 if SQLite reports an error.
	 */
	public long insert(ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		long rowId = db.insert(TABLE_CHAT_NAME, COL_CHAT_MSG_ID, cv);
		db.close();
		return rowId;
	}
	
	/**
	 * Skips messages already stored: if a row with the same server_msg_id exists, nothing is
	 * written and -1 is returned, the same value db.insert gives on failure. cv must carry
	 * server_msg_id, because the result of getAsInteger is unboxed to int.
	 */
	public long insertServerMessages(ContentValues cv){
		SQLiteDatabase db = getWritableDatabase();
		int serverMsgId = cv.getAsInteger(COL_CHAT_SERVER_MSG_ID);
		long rowId;
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{COL_CHAT_SERVER_MSG_ID}, COL_CHAT_SERVER_MSG_ID + "=?", new String[]{serverMsgId + ""}, null, null, null);
		if(!cursor.moveToFirst()){
			rowId = db.insert(TABLE_CHAT_NAME, COL_CHAT_MSG_ID, cv);
		}else{
			rowId = -1;
		}
		cursor.close();
		db.close();
		return rowId;
	}
	/**
	 * There is no ORDER BY, so rows come back in the order SQLite returns them.
	 */
	public ArrayList<ChatMessages> selectAll(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHAT_NAME, null, null, null, null, null, null);
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		db.close();
		return retData;
	}

	/**
	 * Returns messages where the role is the sender or the receiver, lowest local id first.
	 */
	public ArrayList<ChatMessages> selectForRole(int roleId){
		SQLiteDatabase db = getReadableDatabase();
		String selection = COL_CHAT_RECEIVER + "=? OR " + COL_CHAT_SENDER + "=?";
		String[] selectionArgs = new String[]{roleId + "", roleId + ""};
		String orderBy = COL_CHAT_MSG_ID + " ASC";
		Cursor cursor = db.query(TABLE_CHAT_NAME, null, selection, selectionArgs, null, null, orderBy);
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		db.close();
		return retData;
	}

	/**
	 * Only messages sent by the role are marked, which are the same rows that
	 * getUnreadCountForRole counts.
	 */
	public void markAllReadForRole(int roleId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COL_CHAT_READ_FLAG, 1);
		db.update(TABLE_CHAT_NAME, cv, COL_CHAT_SENDER + "=? AND " + COL_CHAT_READ_FLAG + "=?",
				new String[]{roleId + "", "0"});
		db.close();
	}

	/**
	 * Counts messages the role sent that still have read_flag 0. COUNT without GROUP BY yields one
	 * row, so the else branch is only a fallback.
	 */
	public int getUnreadCountForRole(int roleId) {
		int count;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{"COUNT(" + COL_CHAT_MSG_ID + ") AS cnt"},
				COL_CHAT_SENDER + "=? AND "
				+ COL_CHAT_READ_FLAG + "=?", new String[]{roleId + "", "0"},
				null, null, null);
		if(cursor.moveToFirst()){
			count = cursor.getInt(cursor.getColumnIndex("cnt"));
		}else{
			count = 0;
		}
		cursor.close();
		db.close();
		return count;
	}

	public ArrayList<ChatMessages> selectForSending(){
		Log.d(TAG, "SelectForSending!");
		String derivedStuckInSending = "stuck_in_sending";
		double requeStuckInSendAfter = 15; // Minutes
		SQLiteDatabase db = getReadableDatabase();
		// A negative delivery_flag, including the default -2, is always picked. A row with flag 0
		// is picked once the days since sending_started_at exceed 15/1440, about 0.0104. A row
		// started 20 minutes ago gives about 0.0139 and is picked, while one started 10 minutes
		// ago gives about 0.0069 and is not. A null sending_started_at gives a null difference,
		// which never passes the test.
		String selection = COL_CHAT_DELIVERY_FLAG + " < 0 ";
		selection += " OR (" + COL_CHAT_DELIVERY_FLAG + " = 0  AND " + derivedStuckInSending + " > " + (requeStuckInSendAfter/(24 * 60)) + ") ";
		// The derived column goes into the select list so that the WHERE clause can compare its
		// alias. The current time is written inline in server format.
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{"*"
					+ ", JULIANDAY('" + getCurrentServerTime() + "') - JULIANDAY(" + COL_CHAT_SENDING_STARTED_AT + ") AS " + derivedStuckInSending
		}, selection, new String[]{}, null, null, null);
		ArrayList<ChatMessages> retData = getMessagesFromCursor(cursor);
		Log.d(TAG,"Selected count: " + retData.size());
		db.close();
		return retData;
	}
	
	/**
	 * The cursor must include every chat column read here. Extra derived columns only show up in
	 * the debug log. The cursor is closed once read.
	 */
	private ArrayList<ChatMessages> getMessagesFromCursor(Cursor c){
		ArrayList<ChatMessages> retData = new ArrayList<ChatMessages>();
		if(c.moveToFirst()){
			do{
				ChatMessages cMsg = new ChatMessages(c.getInt(c.getColumnIndex(COL_CHAT_MSG_ID)),
								c.getInt(c.getColumnIndex(COL_CHAT_SENDER)),
								c.getInt(c.getColumnIndex(COL_CHAT_RECEIVER)),
								c.getInt(c.getColumnIndex(COL_CHAT_TYPE)),
								c.getString(c.getColumnIndex(COL_CHAT_MSG)),
								c.getString(c.getColumnIndex(COL_CHAT_TIMESTAMP)),
								c.getInt(c.getColumnIndex(COL_CHAT_READ_FLAG)) == 1,
								c.getInt(c.getColumnIndex(COL_CHAT_DELIVERY_FLAG)),
								c.getString(c.getColumnIndex(COL_CHAT_CITY))
								);
				retData.add(cMsg);
				// DEBUGGING PURPOSE
				{
					String logger = "";
					// Logs every column of each row at debug level, derived columns included.
					for(int i=0; i< c.getColumnCount(); i++){
						logger += c.getColumnName(i) + " : " + c.getString(i) + ", ";
					}
					Log.d(TAG,"Row : " + logger);
				}
			}while(c.moveToNext());
		}
		c.close();
		return retData;
	}
	
	/**
	 * Current time in display format, the form stored in the timestamp column.
	 */
	public static String getCurrentTime(){
		return sdf.format(new Date());
	}
	
	public static String getCurrentServerTime(){
		return sdfServer.format(new Date());
	}
	
	/**
	 * Turns server time text into display text: for example, a time part of 14:05:00 becomes
	 * "14:05", with the date on the next line. Text that does not parse gives an empty string.
	 */
	public static String getServerTimeString(String serverTime){
		String retTime = "";
		Date tmp;
		try {
			tmp = sdfServer.parse(serverTime);
			retTime = sdf.format(tmp);
		} catch (ParseException e) {
			// SKIP IT!!
		}
		return retTime;
	}
	
	public int getLargestServerMsgId(){
		SQLiteDatabase db = getReadableDatabase();
		// Rows that never got a server id hold -1, so a table holding only such rows yields -1.
		Cursor cursor = db.query(TABLE_CHAT_NAME, new String[]{"MAX(" + COL_CHAT_SERVER_MSG_ID + ") AS " + DERIVED_COL_LARGEST_MSG_ID}, null, null, null, null, null);
		// Stays 0 if the cursor has no row.
		int largest = 0;
		if(cursor.moveToFirst()){
			largest = cursor.getInt(cursor.getColumnIndex(DERIVED_COL_LARGEST_MSG_ID));
		}
		cursor.close();
		db.close();
		return largest;
	}

	/**
	 * The largest value of a change set column, 0 for an empty table.
	 */
	public static int getLargestChangeSet(SQLiteDatabase db, String table, String column) {
		// The table and column are joined straight into the SQL text, and the db passed by the
		// caller stays open.
		Cursor cursor = db.rawQuery("SELECT MAX(" + column + ") FROM " + table, null);
		int largest = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return largest;
	}

	/**
	 * The table and column names here must match TableContract.HotlinesDB.
	 */
	private static final String createHotlineTable = "CREATE TABLE hotlines_list (" +
			"hotline_id INTEGER DEFAULT 0, " +
			"department_name TEXT DEFAULT '', " +
			"label TEXT DEFAULT '', " +
			"number TEXT DEFAULT '', " +
			"change_set INTEGER DEFAULT 0 );";

	/**
	 * Must match the helper table and column names in TableContract.HotlinesDB.
	 */
	private static final String createHotlineHelperTable = "CREATE TABLE hotline_helper (" +
			"helper_hotline_id INTEGER DEFAULT 0, " +
			"helper_flag INTEGER DEFAULT 0, " +
			"log_count INTEGER DEFAULT 0, " +
			"helper_department_name TEXT DEFAULT '');";

	/**
	 * The table name is spelled exactly as TableContract.LocationsDB.TABLE_LOCATIONS, and the two
	 * must stay identical.
	 */
	private static final String createLocationsTable = "CREATE TABLE locatios_db (" +
			"loc_name TEXT DEFAULT '', " +
			"loc_chat_advisor INTEGER DEFAULT 0, " +
			"loc_chat_ceo INTEGER DEFAULT 0, " +
			"loc_enquiry INTEGER DEFAULT 0, " +
			"loc_payment INTEGER DEFAULT 0, " +
			"loc_service INTEGER DEFAULT 0, " +
			"loc_test_drive INTEGER DEFAULT 0, " +
			"loc_change_set INTEGER DEFAULT 0 );";
}
