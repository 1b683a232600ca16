/*
 * Persists objects that implement IKeyValueStorage as rows of SQLite tables, with one table per
 * getTableName and every value stored as a string. The database is opened lazily by mayInit, which
 * get and update call first; the two delete overloads that take an argument, and clear, use db
 * directly, so one of those calls must come before them. The helper's onCreate and onUpgrade do
 * nothing, so tables come into being only when update inserts a new object. delete() closes and
 * removes the database file, then reopens an empty one.
 */
package com.pelrero.iptv.zappa.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelrero.iptv.zappa.common.ContextHelper;
import com.pelrero.iptv.zappa.common.IptvApplication;
import com.pelrero.iptv.zappa.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class DataStorageSQlite
{
	private final static String TAG = DataStorageSQlite.class.getCanonicalName();
	/**
	 * Null until mayInit opens the database, and briefly null again inside delete().
	 */
	private SQLiteDatabase db;
	/**
	 * Must be set before DatabaseHelper is constructed, because the helper's constructor reads
	 * this outer field as the file name.
	 */
	private String databaseName = "";
	private Context context = null;

	/**
	 * No schema is created here: update builds each table with CREATE TABLE IF NOT EXISTS. Raising
	 * DATABASE_VERSION makes SQLite call onUpgrade, which changes nothing.
	 */
	class DatabaseHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 2;

		public DatabaseHelper(Context context)
		{
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
		}
	}

	@Inject
	public DataStorageSQlite(ContextHelper contextWrapper)
	{
		context = contextWrapper.getContext();
	}

	/**
	 * A throwaway object from adapter.create() supplies the column list and table name. If
	 * getColumns is empty, no query runs and the list is empty. Each row becomes a fresh adapter
	 * object whose properties map every result column, including _id, to its string value. A
	 * failure such as a missing table is logged, and the rows read so far are returned.
	 */
	public ArrayList get(IPersistant adapter)
	{
		mayInit();
		ArrayList<IKeyValueStorage> result = new ArrayList<IKeyValueStorage>();
		IKeyValueStorage object = adapter.create();

		String[] columns = object.getColumns();

		String table = object.getTableName();

		if (columns.length > 0) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT * FROM " + table, null);
				cursor.moveToFirst();

				// One map is cleared and refilled for each row, so setProperties must copy any
				// values it keeps.
				Map<String,String> map = new HashMap<String,String>();
				while (cursor.isAfterLast() == false) {
					map.clear();
					object = adapter.create();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(cursor.getColumnName(i), cursor.getString(i));
					}
					if (cursor.getColumnCount() > 0) {
						object.setProperties(map);
						result.add(object);
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.d(TAG,"Exception: "+e.getMessage());
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * An id of -1 marks a new object: its table is created from the property keys and the row is
	 * inserted. Any other id updates the row whose _id matches. An empty property map only logs.
	 */
	public void update(IKeyValueStorage object)
	{
		mayInit();
		ContentValues contentValues = new ContentValues();
		Map<String, String> map = object.getProperties();
		long id = object.getId();
		if (map.isEmpty()) {
			Log.d(TAG, "update: map is empty");
		} else {
			if (id == -1) {
				// New object: create the table from the property names if needed, then insert
				String sqlArgs = "";
				for (HashMap.Entry<String, String> entry : map.entrySet()) {
					contentValues.put(entry.getKey(), entry.getValue());
					sqlArgs += entry.getKey() + " " + "STRING NOT NULL,";
				}
				// Drops the trailing comma, e.g. keys name and url give "name STRING NOT NULL,url
				// STRING NOT NULL".
				sqlArgs = sqlArgs.substring(0, sqlArgs.length() - 1);
				sqlArgs = "CREATE TABLE IF NOT EXISTS " + object.getTableName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + sqlArgs + ");";

				try {
					db.execSQL(sqlArgs);
					id = db.insert(object.getTableName(), null, contentValues);
				} catch (SQLException e) {
					Log.e(TAG, "update() - create + insert", e);
				}

				// If execSQL throws, id is still -1. SQLiteDatabase.insert also returns -1 on
				// failure, so the object stays new and the next update retries the insert.
				object.setId(id);
			} else {
				for (HashMap.Entry<String, String> entry : map.entrySet()) {
					contentValues.put(entry.getKey(), entry.getValue());
				}

				try {
					db.update(object.getTableName(), contentValues, "_id=?", new String[] { String.valueOf(object.getId()) });
				} catch (SQLException e) {
					Log.e(TAG, "update() - update", e);
				}
			}
		}
	}

	public void delete(IKeyValueStorage object)
	{
		db.delete(object.getTableName(), "_id=?", new String[] { String.valueOf(object.getId()) });
	}

	public void delete(String table)
	{
		try {
			// Removes the table itself, so a later update of a new object recreates it from that
			// object's keys.
			db.execSQL("drop table if exists " + table);
		} catch (SQLException e) {
			Log.e(TAG, "update() - create + insert", e);
		}
	}
	
	/**
	 * The database name is read again from the application properties when mayInit reopens the
	 * file.
	 */
	public void delete()
	{
		db.close();
		context.deleteDatabase(databaseName);
		db = null;
		mayInit();
	}

	public void clear(IKeyValueStorage object)
	{
		// Removes every row but keeps the table and its columns.
		db.delete(object.getTableName(), null, null);
	}

	public void rollback(String tagName)
	{
		
	}

	/**
	 * The property databaseName picks the file name, and iptvDatabase.db is used when it is
	 * absent.
	 */
	private void mayInit()
	{
		if (db == null) {
			String propertyName = "databaseName";
			String defaultDatabaseName = "iptvDatabase.db";
			databaseName = IptvApplication.instance().getProperties().getProperty(propertyName, defaultDatabaseName);
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			String path = db.getPath();
			Log.d(TAG, "mayInit() database path" + path);
		}
	}


}
