package it.shiny.appAnalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Local store of the analytics engine: TB_System (key/value settings and state), TB_Log (log
 * lines) and TB_Web (hits queued while offline). The tables are made by the init methods, not by
 * onCreate, so that existDB and the exist methods tell a first run apart.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * The helper only creates this file on its first getWritableDatabase call.
	 */
	private static final String DB_NAME = "shinystat.db";
	private static final int DB_VERSION = 1;

	private static final String TB_SYSTEM = "TB_System";
	private static final String TB_LOG = "TB_Log";
	private static final String TB_WEB = "TB_Web";

	private Context mContext;

	public DbHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		mContext = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * Never called while DB_VERSION stays 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public boolean existDB() {
		// Checks the file without opening it. Any other method here creates an empty file, so call
		// this first to tell a first run apart.
		return mContext.getDatabasePath(DB_NAME).exists();
	}

	public boolean existSystemTable() {
		return existTable(TB_SYSTEM);
	}

	public boolean existLogTable() {
		return existTable(TB_LOG);
	}

	public boolean existWebTable() {
		return existTable(TB_WEB);
	}

	private boolean existTable(String name) {
		// getWritableDatabase creates the database file if it is absent, so existDB is true after
		// this call even when it returns false.
		Cursor c = getWritableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { name });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Also stores "-1", the value the engine reads as "none yet", for the timestamps and CRASH.
	 */
	public void initSystemTable() {
		// IF NOT EXISTS keeps an existing table, but insertSystemRow replaces rows, so calling
		// this again resets all three keys to "-1".
		getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TB_SYSTEM + " (key TEXT PRIMARY KEY, value TEXT)");
		insertSystemRow("lastTS", "-1");
		insertSystemRow("STARTTS", "-1");
		insertSystemRow("CRASH", "-1");
	}

	public void initLogTable() {
		getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TB_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, message TEXT)");
	}

	public void initWebTable() {
		// AUTOINCREMENT never reuses an id, even after deletes, so an id read from getWebData can
		// only ever match the row it came from.
		getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TB_WEB + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
	}

	/**
	 * Returns null when the key is not stored.
	 */
	public String getSystemValue(String key) {
		Cursor c = getWritableDatabase().query(TB_SYSTEM, new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	public HashMap<String, String> getSystemData() {
		HashMap<String, String> hmap = new HashMap<String, String>();
		Cursor c = getWritableDatabase().query(TB_SYSTEM, new String[] { "key", "value" }, null, null, null, null, null);
		while (c.moveToNext()) {
			hmap.put(c.getString(0), c.getString(1));
		}
		c.close();
		return hmap;
	}

	/**
	 * Inserts or replaces the value of key; false when it could not be written.
	 */
	public boolean insertSystemRow(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// replace deletes any row with the same key and then inserts, so a key has at most one
		// value; it returns -1 on failure.
		return getWritableDatabase().replace(TB_SYSTEM, null, values) != -1;
	}

	public void removeSystemRow(String key) {
		getWritableDatabase().delete(TB_SYSTEM, "key = ?", new String[] { key });
	}

	public void insertLogRow(String message) {
		ContentValues values = new ContentValues();
		// Milliseconds since the epoch.
		values.put("ts", System.currentTimeMillis());
		values.put("message", message);
		getWritableDatabase().insert(TB_LOG, null, values);
	}

	/**
	 * Queues a hit url; false when it could not be written (e.g. no web table).
	 */
	public boolean insertWebRow(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		return getWritableDatabase().insert(TB_WEB, null, values) != -1;
	}

	/**
	 * The queued hits: row id (as passed to removeWebRow) to url.
	 */
	public HashMap<String, String> getWebData() {
		HashMap<String, String> hmap = new HashMap<String, String>();
		Cursor c = getWritableDatabase().query(TB_WEB, new String[] { "id", "url" }, null, null, null, null, null);
		while (c.moveToNext()) {
			// The id is read as decimal text. The INTEGER column's affinity still matches it when
			// removeWebRow binds it back as a string.
			hmap.put(c.getString(0), c.getString(1));
		}
		c.close();
		return hmap;
	}

	/**
	 * Deletes the queued hit with this row id; true when a row was removed.
	 */
	public boolean removeWebRow(String id) {
		// Removing the same id a second time matches no row and returns false.
		return getWritableDatabase().delete(TB_WEB, "id = ?", new String[] { id }) > 0;
	}

}
