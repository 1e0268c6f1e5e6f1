/*
 * Base for tabbed map screens: onCreate locks portrait, hides the title, inflates the common tab
 * layout, starts location if idle and caches the default city statically. It then sizes the tab
 * content area and hides the tab strip, so subclasses only add their tabs to mTabHost.
 */
package com.lanverix.taxipalm.abstracts;

import android.app.TabActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;
import com.lanverix.taxipalm.util.ConvertPixels;
import com.lanverix.taxipalm.util.GDLocationService;

/**
 * MapTabActivity的基类
 * 固定竖屏、去标题，启动定位服务并加载默认城市，设置标签页区域高度
 * 
 */
public abstract class AbstractMapTabActivity extends TabActivity {
	protected LinearLayout tablinear;
	protected TabHost mTabHost;
	public GDLocationService locationService = GDLocationService.getInstance();// 定位服务类
	public static City currentCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题
		// Follows requestWindowFeature, which must come before setContentView; tablinear and the
		// tab host can only be found after this call.
		setContentView(R.layout.common_tab);

		// 启动位置服务
		if (!locationService.getIsStart()) {
			locationService.startLocationManager(getApplicationContext());
		}
		
		if (currentCity == null) {
			CityDao cityDao = new CityDao(this);
			AbstractMapTabActivity.currentCity = cityDao.queryDefaultCity();
		}

		Display currDisplay = getWindowManager().getDefaultDisplay();

		tablinear = (LinearLayout) findViewById(R.id.tablinear);
		ViewGroup.LayoutParams tablinearParams = tablinear.getLayoutParams();
		// Leaves a fixed band of 78 units, converted by ConvertPixels for this screen, outside the
		// tab content area; getHeight is the full display height in pixels.
		tablinearParams.height = currDisplay.getHeight() - ConvertPixels.convertDipOrPx(this, 78);
		tablinear.setLayoutParams(tablinearParams);

		mTabHost = getTabHost();
		mTabHost.getTabWidget().setStripEnabled(false);
	}
}
