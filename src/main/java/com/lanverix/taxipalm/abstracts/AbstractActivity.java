/*
 * Base activity that fixes portrait orientation, hides the title bar, starts the singleton
 * location service if it is not already running, and loads the default city into a static field on
 * the first creation in which it is still null. Subclasses must call super.onCreate before setting
 * their own content.
 */
package com.lanverix.taxipalm.abstracts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;
import com.welvilio.android.location.BDLocationService;

public abstract class AbstractActivity extends Activity{
	/* 定位服务 */
	public BDLocationService locationService = BDLocationService.getInstance();

	/**
	 * Static, so every subclass sees the same city; it is a separate field from the same-named
	 * ones in the group and tab bases.
	 */
	public static City currentCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//强制为竖屏
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!locationService.getIsStart()) {
			locationService.startLocationManager(getApplicationContext());
		}
		SharedPreferences sharedPreferences = getSharedPreferences("TaxiPalm", Activity.MODE_PRIVATE);
		sharedPreferences.getBoolean("isFirst", true);
		if(currentCity == null){
			CityDao cityDao = new CityDao(this);
			currentCity = cityDao.queryDefaultCity();
		}
	}
}
