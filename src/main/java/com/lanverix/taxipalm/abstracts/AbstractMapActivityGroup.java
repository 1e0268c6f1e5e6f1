/*
 * Does the same setup as the map activity base, but for activity groups: portrait lock, no title
 * bar, location service started if idle, and the default city cached statically.
 */
package com.lanverix.taxipalm.abstracts;

import android.app.ActivityGroup;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;
import com.lanverix.taxipalm.util.GDLocationService;

/**
 * MapActivityGroup的基类，同样包含基础性的定位
 * 
 */
public abstract class AbstractMapActivityGroup extends ActivityGroup {
	/**
	 * This cache is separate from AbstractMapActivity.currentCity; setting one does not change the
	 * other.
	 */
	public static City currentCity;
	public GDLocationService locationService = GDLocationService.getInstance();// 定位服务类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must come before any subclass calls setContentView, as Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题

		// 启动位置服务
		if (!locationService.getIsStart()) {
			locationService.startLocationManager(getApplicationContext());
		}
		if (currentCity == null) {
			CityDao cityDao = new CityDao(this);
			AbstractMapActivityGroup.currentCity = cityDao.queryDefaultCity();
		}
	}
}
