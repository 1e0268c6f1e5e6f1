/*
 * Launcher screen: it seeds the default city through CityDao, then reads the isFirst flag in the
 * private TaxiPalm preferences. On the first run it opens the guide, passing "miType" and "1" to
 * MIntent.toActivity; later runs open MainActivity. It then finishes, so Back from the next screen
 * does not return here.
 */
package com.lanverix.taxipalm.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.guide.GuideActivity;
import com.welvilio.android.commons.MIntent;

/**
 * 启动画面
 * 初始化默认城市；第一次启动显示引导画面，否则进入主画面
 */
public class WelcomeActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_welcome);

		new CityDao(this).initDefaultCity();

		SharedPreferences sharedPreferences = getSharedPreferences("TaxiPalm", Activity.MODE_PRIVATE);
		Intent intent;
		if (sharedPreferences.getBoolean("isFirst", true)) {
			// The flag is cleared before leaving, so only the very first launch sees the guide;
			// commit() writes it synchronously.
			sharedPreferences.edit().putBoolean("isFirst", false).commit();
			// 安装后启动
			intent = MIntent.toActivity(this, GuideActivity.class, "miType", "1");
		} else {
			intent = MIntent.toActivity(this, MainActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
