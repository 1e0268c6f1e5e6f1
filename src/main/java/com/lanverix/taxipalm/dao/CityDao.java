/*
 * Keeps the default location city in the local table t_location_city and always addresses the row
 * with id 1: it can seed that row, read it into a City, or overwrite its three columns. Each
 * method opens the database adapter and closes it at the end.
 */
package com.lanverix.taxipalm.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanverix.taixpalm.db.DBAdapter;
import com.lanverix.taxipalm.entity.City;

/**
 * 城市DAO
 * 
 */
public class CityDao {
	private DBAdapter adapter;

	public CityDao(Context context) {
		adapter = new DBAdapter(context);
	}

	/**
	 * 设置默认的定位城市
	 */
	public void initDefaultCity() {
		adapter.open();
		
		Cursor cursor = adapter.getDb().query("t_location_city", new String[] { "area_name", "city_name", "city_code" }, "id = ?", new String[] {"1"}, null, null, null);
		if (cursor != null) {
			// Inserts the fixed default city only when the id 1 query returns no row.
			if (!cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("area_name", "广东省");
				values.put("city_name", "深圳市");
				values.put("city_code", "0755");
				adapter.getDb().insert("t_location_city", null, values);
			}
		}
		cursor.close();
		
		adapter.close();
	}
	
	/**
	 * 查询默认定位城市
	 * @return 城市对象
	 */
	public City queryDefaultCity() {
		City city = null;
		adapter.open();
		Cursor cursor = adapter.getDb().query("t_location_city", new String[] { "area_name", "city_name", "city_code" }, "id = ?", new String[] {"1"}, null, null, null);
		if (cursor != null) {
			// Returns null when no id 1 row exists; the base activities then keep an empty cache.
			if (cursor.moveToFirst()) {
				city = new City();
				city.setArea(cursor.getString(cursor.getColumnIndex("area_name")));
				city.setCityName(cursor.getString(cursor.getColumnIndex("city_name")));
				city.setCityCode(cursor.getString(cursor.getColumnIndex("city_code")));
			}
		}
		cursor.close();
		
		adapter.close();
		
		return city;
	}

	/**
	 * 更新默认定位城市
	 */
	public void updateDefaultCity(String area, String cityName, String cityCode) {
		adapter.open();
		// Create SQL
		String updateSql = "UPDATE t_location_city SET area_name = ?, city_name = ?, city_code = ? WHERE id = 1";
		// Bound arguments keep quotes in names from breaking the SQL; with no id 1 row, nothing
		// changes.
		adapter.getDb().execSQL(updateSql, new Object[] { area, cityName, cityCode });
		adapter.close();
	}
}
