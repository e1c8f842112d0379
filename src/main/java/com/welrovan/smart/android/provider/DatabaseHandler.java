/*
 * Creates a one-table schema the first time the database is opened, and stores a single package
 * name that each write overwrites. One helper instance is shared by the whole process.
 */
package com.welrovan.smart.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The launcher's database ("launcher.db"). It keeps the package of the applied theme in step
 * with the icon-pack preference.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static DatabaseHandler _instance;

	private DatabaseHandler(Context context) {
		super(context, "launcher.db", null, 1);
	}

	/**
	 * Synchronized so that two threads cannot each build a helper. The application context is
	 * kept, so the static field never holds on to an Activity.
	 */
	public static synchronized DatabaseHandler getInstance(Context context) {
		if (_instance == null) {
			_instance = new DatabaseHandler(context.getApplicationContext());
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE current_package (id INTEGER PRIMARY KEY, package TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void setCurrentPackage(String pack) {
		ContentValues values = new ContentValues();
		// The fixed id 1 together with CONFLICT_REPLACE keeps the table at one row at most. A
		// second call replaces the stored package instead of adding a row.
		values.put("id", 1);
		values.put("package", pack);
		getWritableDatabase().insertWithOnConflict("current_package", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
