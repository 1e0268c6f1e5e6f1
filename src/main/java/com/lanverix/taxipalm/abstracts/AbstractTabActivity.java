/*
 * Base tab activity that sets up portrait orientation, no title, the location service and the
 * default city, then loads the common tab layout. It sizes the tab container to the screen height
 * less 78 units, passed through ConvertPixels, and hides the tab strip. Subclasses use mTabHost to
 * add their tabs after calling super.onCreate.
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
import com.welvilio.android.location.BDLocationService;

public abstract class AbstractTabActivity extends TabActivity {
	/* 定位服务 */
	public BDLocationService locationService = BDLocationService.getInstance();

	public static City currentCity;

	protected TabHost mTabHost;
	protected LinearLayout tablinear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 强制为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Comes after requestWindowFeature, because window features must be requested before
		// content is set, and it must come before findViewById below.
		setContentView(R.layout.common_tab);

		if (!locationService.getIsStart()) {
			locationService.startLocationManager(getApplicationContext());
		}

		if (currentCity == null) {
			// init currentCity with the default city
			CityDao cityDao = new CityDao(this);
			currentCity = cityDao.queryDefaultCity();
		}
		/*高设成屏幕高减去78dp*/
		Display display = getWindowManager().getDefaultDisplay();
		tablinear = (LinearLayout) findViewById(R.id.tablinear);
		ViewGroup.LayoutParams linearParams = tablinear.getLayoutParams();
		// Example: on an 800 px screen, if 78 converts to 117 px, the container becomes 683 px
		// high.
		linearParams.height = display.getHeight()
				- ConvertPixels.convertDipOrPx(this, 78);
		tablinear.setLayoutParams(linearParams);

		mTabHost = getTabHost();
		mTabHost.getTabWidget().setStripEnabled(false);
	}
	
}
