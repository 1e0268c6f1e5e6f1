/*
 * Wraps a SQLiteOpenHelper: callers build a DBAdapter, call open() to get the writable database,
 * use it through getDb(), and call close() when done. getDb() returns null until open() has run.
 * The helper creates t_location_city only when the database file is first made, and upgrades do
 * nothing.
 */
package com.lanverix.taixpalm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库适配器
 * 第一次打开时建表 t_location_city（默认定位城市）
 */
public class DBAdapter {
	private static final String DB_NAME = "taxipalm.db";
	private static final int DB_VERSION = 1;

	private DBHelper helper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		helper = new DBHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file is first created; id is filled in automatically,
			// so inserts supply only the three text columns.
			db.execSQL("CREATE TABLE t_location_city (id INTEGER PRIMARY KEY AUTOINCREMENT, area_name TEXT, city_name TEXT, city_code TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
