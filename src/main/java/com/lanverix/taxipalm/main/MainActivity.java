/*
 * Hosts the main screen as three tabs: a list, a taxi map for calling, and settings. On creation
 * it checks for a new version when the network is reachable. Each resume starts the inherited
 * location service if it is not already running. Back opens an exit confirmation. When accepted,
 * it closes any open taxi call through AccessCountService, then destroys the app's activities.
 */
package com.lanverix.taxipalm.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.TaxiCallActivity;
import com.lanverix.taxipalm.TaxiDriverMapViewActivity;
import com.lanverix.taxipalm.TaxiInfoActivity;
import com.lanverix.taxipalm.abstracts.AbstractMapTabActivity;
import com.lanverix.taxipalm.more.MoreActivity;
import com.lanverix.taxipalm.service.AccessCountService;
import com.lanverix.taxipalm.update.UpdateVersion;
import com.lanverix.taxipalm.util.TabViewItem;
import com.welvilio.android.commons.Check;
import com.welvilio.android.commons.Dialog;
import com.welvilio.android.commons.MIntent;

public class MainActivity extends AbstractMapTabActivity {
	private TabHost.TabSpec taxiCallSpec;
	private TabHost.TabSpec taxiInfoSpec;
	private TabHost.TabSpec moreSpec;
	private TabHost.TabSpec taxiMapSpec;
	private UpdateVersion updateVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent taxiInfoIntent = MIntent.toActivity(this, TaxiInfoActivity.class);
		Intent taxiCallIntent = MIntent.toActivity(this, TaxiDriverMapViewActivity.class);
		Intent moreIntent = MIntent.toActivity(this, MoreActivity.class);

		taxiInfoSpec = mTabHost.newTabSpec("taxiInfo").setIndicator(TabViewItem.createTabView(this, "列表", R.drawable.taxi_table)).setContent(taxiInfoIntent);
		taxiCallSpec = mTabHost.newTabSpec("taxiCall").setIndicator(TabViewItem.createTabView(this, "打车", R.drawable.taxi_call)).setContent(taxiCallIntent);
		moreSpec = mTabHost.newTabSpec("more").setIndicator(TabViewItem.createTabView(this, "设置", R.drawable.more)).setContent(moreIntent);

		mTabHost.addTab(taxiInfoSpec);
		mTabHost.addTab(taxiCallSpec);
		mTabHost.addTab(moreSpec);

		// Index 1 is the second tab added, the taxi map, so that tab opens first.
		mTabHost.setCurrentTab(1);
		init();
	}

	/**
	 * The check runs only when the network is reachable at creation; otherwise updateVersion stays
	 * null, which onPause checks.
	 */
	private void init() {
		// update
		if (Check.checkNetwork(this)) {
			updateVersion = new UpdateVersion(this, "http://update.example:8088/WPCServer/update/updatetaxi/update.xml", "http://update.example:8088/WPCServer/update/updatetaxi/TaxiPalm.apk", true);
			updateVersion.update();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!locationService.getIsStart()) {
			locationService.startLocationManager(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The update check is cancelled on every pause and is not restarted by onResume.
		if (updateVersion != null) {
			updateVersion.cancel();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue = false;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 如果按下时间时。重复次数为0。
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// Only the first key-down of a back press opens the dialog, so key-up and held
				// repeats add no dialogs. Every back event is still consumed by returning true.
				Dialog.confirm(this, "确定要退出吗？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read when the user confirms, not when the dialog opened, so the state at
						// exit decides.
						if (TaxiCallActivity.isOpenCallTaxi) {
							closeCallTaxi();// 退出时记录打车数量为空车
						}
						MIntent.destoryActivities();
					}
				});
			}
			returnValue = true;
			break;
		default:
			returnValue = super.dispatchKeyEvent(event);
			break;
		}
		return returnValue;
	}

	// 关闭打车
	private void closeCallTaxi() {
		// Sends the closeCallTaxi flag as a boolean extra to AccessCountService through the
		// application context.
		Intent intent = new Intent(getApplicationContext(), AccessCountService.class);
		intent.putExtra("closeCallTaxi", true);
		startService(intent);
	}
}
