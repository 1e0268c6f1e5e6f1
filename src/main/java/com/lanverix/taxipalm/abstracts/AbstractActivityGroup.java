/*
 * Base activity group with the same setup as the plain base activity: portrait orientation, no
 * title, the location service started once, and the default city loaded when still unset.
 */
package com.lanverix.taxipalm.abstracts;

import android.app.ActivityGroup;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;
import com.welvilio.android.location.BDLocationService;

public abstract class AbstractActivityGroup extends ActivityGroup {
	/* 定位服务 */
	public BDLocationService locationService = BDLocationService.getInstance();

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
		
		
		// Query only on first need; later creations reuse the city held in this static field.
		if(currentCity == null){
			CityDao cityDao = new CityDao(this);
			currentCity = cityDao.queryDefaultCity();
		}
	}
}
