/*
 * Wraps one SQLiteOpenHelper in a lazily created shared instance that the model classes use for
 * every read and write. The helper creates the Contact, Conversation and ChatMessage tables on
 * first open and calls onUpgrade when the stored version is lower than DATABASE_VERSION. Each
 * method asks the helper for a database handle, so callers never hold one. Query results come back
 * as cursors that the caller must close, while insert failures are logged and swallowed.
 */
package com.peltania.droid.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peltania.droid.Peltania;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PTDatabase {

	public final OpenHelper openHelper;
	private static PTDatabase db = null;

	public static final String DATABASE_PW = "CHANGE_ME";

	private static final String LOG = "PTDatabase";

	private static final String DATABASE_NAME = "pt.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 3; // Database version

	/**
	 * The instance is created on first use from Peltania.getContext() and shared afterwards.
	 */
	public static PTDatabase getInstance() {

		Log.d(LOG, "getInstance()");

		if (db == null) {
			db = new PTDatabase(Peltania.getContext());
		}
		return db;
	}
	
	/**
	 * Deletes all rows but keeps every table, so the schema and the version survive.
	 */
	public void emptyAll() {
		Log.d(LOG, "emptyAll()");
		db.empty(Contact.getTableName());
		// No schema version creates these two tables
		try {
			db.empty("ContactRequest");
			db.empty("ContactsManager");
		} catch (SQLiteException e) {
			Log.d(LOG, "emptyAll() --> " + e.getMessage());
		}
		db.empty("Conversation");
		db.empty("ChatMessage");
	}
	
	// ////////////////////////////////////////////////////////
	// Subclass definition
	// ////////////////////////////////////////////////////////

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			Log.d(LOG, "OpenHelper()");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			Log.d(LOG, "OpenHelper --> onCreate() --> db = " + db);

			db.execSQL(Contact.createSQL);
			db.execSQL(Conversation.createSQL);
			db.execSQL(ChatMessage.createSQL);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(LOG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// oldVersion and newVersion are only logged; the same ChatMessage statement runs for
			// every upgrade.
			db.execSQL(ChatMessage.updateSQL);

		}

	}

	/**
	 * Opening the writable database here runs onCreate or onUpgrade at once. Any failure is only
	 * logged, and later calls open the database again through the helper.
	 */
	public PTDatabase(Context context) {

		Log.d(LOG, "PTDatabase()");

		openHelper = new OpenHelper(context);

		Log.d(LOG, "PTDatabase() -- try to get writeable");

		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			Log.d(LOG, "PTDatabase() -- db = " + db);
		} catch (Exception e) {
			Log.d(LOG, "PTDatabase() -- error getting writeable --> "
					+ e.getMessage());
		}

	}

	/**
	 * Logs at error level because it is only called from the failure paths in insertRecord; null
	 * values print as null.
	 */
	private void logContentValues(ContentValues vals) {
		Set<Map.Entry<String, Object>> s = vals.valueSet();
		Iterator<Map.Entry<String, Object>> itr = s.iterator();

		while (itr.hasNext()) {
			Map.Entry<String, Object> me = itr.next();
			String key = me.getKey();
			Object value = me.getValue();
			Log.e(LOG, "Field(" + key + ") = "
					+ ((value == null) ? null : value.toString()));
		}
	}

	public void updateRecord(ContentValues values, String table,
			String whereStatement, String[] whereArgs) {

		openHelper.getWritableDatabase().update(table, values, whereStatement,
				whereArgs);

	}

	/**
	 * The id is bound as a ? argument, not pasted into the SQL. The count of changed rows is only
	 * logged, so updating a missing id has no visible effect.
	 */
	public void updateRecord(ContentValues values, String table, int id) {

		Log.d(LOG, "updateRecord()");

		String[] whereArgs = new String[] { Integer.toString(id) };

		Log.d(LOG, "updateRecord() --> whereArgs = " + whereArgs[0]);

		int result = openHelper.getWritableDatabase().update(table, values,
				"id = ?", whereArgs);

		Log.d(LOG, "updateRecord() --> result = " + result);
	}

	public void insertRecord(ContentValues values, String table) {

		Log.d(LOG, "PTDatabase --> insertRecord()");

		try {
			// insertOrThrow raises on constraint or SQL errors. Both catches log the table and
			// every value and then return normally, so callers cannot tell that the insert failed.
			openHelper.getWritableDatabase().insertOrThrow(table, null, values);
		} catch (SQLException sqle) {
			Log.e(LOG,
					"SQLException inserting data into table "
							+ table.toUpperCase());
			Log.e(LOG, "The error is " + sqle.getMessage());
			Log.e(LOG, "The values are below...");
			logContentValues(values);
		} catch (Exception e) {
			Log.e(LOG,
					"Exception inserting data into table "
							+ table.toUpperCase());
			Log.e(LOG, "The error is " + e.getMessage());
			Log.e(LOG, "The values are below...");
			logContentValues(values);
		}
	}

	public void deleteRecord(int id, String table) {

		String[] whereArgs = new String[] { Integer.toString(id) };
		openHelper.getWritableDatabase().delete(table, "id = ?", whereArgs);

	}

	/**
	 * Runs the SQL as given with no bound arguments; the returned cursor starts before the first
	 * row and the caller must close it.
	 */
	public Cursor SQLQuery(String sql) {
		

		Log.d(LOG, "SQLQuery()");

		SQLiteDatabase db = openHelper.getReadableDatabase();

		Log.d(LOG, "SQLQuery() --> sql = " + sql);

		Cursor c = db.rawQuery(sql, null);

		Log.d(LOG, "SQLQuery() --> c = " + c);

		return c;
	}

	/**
	 * Runs one statement that returns no rows; errors propagate as SQLException.
	 */
	public void SQLUpdate(String sql) {
		openHelper.getWritableDatabase().execSQL(sql);
	}

	public void empty(String tableName) {
		openHelper.getWritableDatabase().delete(tableName, null, null);
	}

	public void empty(String tableName, String where, String[] whereArgs) {
		openHelper.getWritableDatabase().delete(tableName, where, whereArgs);
	}
	

	
}
