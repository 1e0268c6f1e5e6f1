/*
 * Robolectric tests for the main tab screen, the taxi list, the city picker and calling a taxi.
 * The list helper builds the list tab the way a user reaches it, and every row is read from a
 * freshly built adapter view. find and shown pick an AlertDialog by its message, and click
 * confirms it with the positive button. server(path) reads the fake server's state, so the tests
 * can check both the screen and what the server was told.
 */
package com.lanverix.taxipalm;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.lanverix.taxipalm.main.MainActivity;
import com.lanverix.taxipalm.more.MoreActivity;
import com.lanverix.taxipalm.service.AccessCountService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4, 5 and 9: the main tabs, the taxi list, the city picker and calling a taxi. */
public class TaxiListTest extends AppTestBase {
	/**
	 * BK places the fix next to the one free taxi 粤BK3067, and GZ places it in Guangzhou, far from
	 * the Shenzhen taxis.
	 */
	private static final double BK_LAT = 22.549395, BK_LON = 114.046094, GZ_LAT = 23.1291, GZ_LON = 113.2644;
	private static final String UPDATE = "新版本改进了叫车流程";

	@Test
	public void mainOpensOnTaxiCallOffersTheUpdateAndAsksBeforeQuitting() {
		MainActivity main = start(MainActivity.class);
		TabHost tabs = main.getTabHost();
		assertEquals("taxiCall", tabs.getCurrentTabTag());
		String[] tags = { "taxiInfo", "taxiCall", "more" }, labels = { "列表", "打车", "设置" };
		int[] icons = { R.drawable.taxi_table, R.drawable.taxi_call, R.drawable.more };
		Class<?>[] screens = { TaxiInfoActivity.class, TaxiDriverMapViewActivity.class, MoreActivity.class };
		// Each tab is checked in order for its label, its icon resource and the class of the
		// screen it opens.
		for (int i = 0; i < 3; i++) {
			View tab = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getIndicatorAsView();
			assertEquals(labels[i], text(tab, R.id.tab_widget_content));
			assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.tab_widget_icon)).getDrawable()).getCreatedFromResId());
			assertEquals(screens[i].getName(), content(main, tags[i]).getComponent().getClassName());
		}
		assertEquals("立即更新", shown(UPDATE).getButton(BUTTON_POSITIVE).getText().toString());

		// While a call is open, confirming the exit sends the cancelling service request and
		// finishes the main screen.
		TaxiCallActivity.isOpenCallTaxi = true;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(shown("确定要退出吗？"));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AccessCountService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("closeCallTaxi", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUpToDateAppStartsWithoutTheOffer() throws Exception {
		// Raising the installed versionCode to 2 makes the update check find nothing newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		// The private update task is read reflectively and awaited, because checking for the
		// missing dialog before the task finishes would prove nothing.
		AsyncTask<?, ?, ?> check = (AsyncTask<?, ?, ?>) field(field(start(MainActivity.class), "updateVersion"), "asyncTask");
		waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(find(UPDATE));
	}

	@Test
	public void listShowsNearbyTaxisRefreshesRemembersTheRangeAndOpensARowsMap() {
		ActivityController<TaxiInfoActivity> controller = list(SZ_LAT, SZ_LON);
		TaxiInfoActivity list = controller.get();
		assertEquals("深圳市", text(list, R.id.select_city));
		// The range starts at 1公里, where the Shenzhen fix finds two taxis: a free one with the
		// green call icon and one marked red.
		assertEquals("1公里", text(list, R.id.btn_distance));
		assertEquals(2, rows(list).getCount());
		assertEquals("粤BD1234\n(鹏程出租汽车公司)", text(row(list, 0), R.id.common_img_left));
		assertEquals(R.drawable.selector_btn_call_green, image(row(list, 0)));
		assertEquals("粤BT5821\n(深南客运有限公司)", text(row(list, 1), R.id.common_img_left));
		assertEquals(R.drawable.call_red, image(row(list, 1)));
		// Clicking row 1 opens its map with that row's TaxiInfo.
		rows(list).performItemClick(null, 1, 1);
		Intent map = next(list);
		assertEquals(TaxiMapViewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("粤BT5821", ((TaxiInfo) map.getSerializableExtra("taxiInfo")).getNo());

		// A new fix followed by a refresh reloads the list around the new position.
		fix(BK_LAT, BK_LON);
		click(list, R.id.btn_refresh);
		assertEquals(1, rows(list).getCount());
		assertTrue(text(row(list, 0), R.id.common_img_left).startsWith("粤BK3067"));

		list.findViewById(R.id.btn_distance).performClick();
		AlertDialog ranges = dialog();
		assertEquals("[附近1公里, 附近2公里, 附近5公里, 无限]", Arrays.toString(shadowOf(ranges).getItems()));
		// Item 3 is the unlimited range, which lists all six taxis.
		shadowOf(ranges).clickOnItem(3);
		settle();
		assertEquals("无限", text(list, R.id.btn_distance));
		assertEquals(6, rows(list).getCount());
		// Pausing saves the chosen range, and a new list screen reads it back.
		controller.pause();
		assertEquals("无限", text(start(TaxiInfoActivity.class), R.id.btn_distance));
	}

	@Test
	public void aFreeTaxiIsDialledBookedOnReturnAndAnnouncedOnceOnArrival() throws Exception {
		ActivityController<TaxiInfoActivity> controller = list(BK_LAT, BK_LON);
		TaxiInfoActivity list = controller.get();
		assertEquals(R.drawable.selector_btn_call_green, image(row(list, 0)));
		row(list, 0).findViewById(R.id.common_img_right).performClick();
		click(shown("是否拨打电话召车？\r\n司机电话：13800130003"));
		Intent dial = next(list);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800130003", dial.getDataString());

		// Pausing and resuming stands for coming back from the phone call, which makes the list
		// ask whether to start billing.
		controller.pause().resume();
		AlertDialog order = shown("点击“是”司机开始计费，点击“否”取消约车");
		assertEquals("是", order.getButton(BUTTON_POSITIVE).getText().toString());
		click(order);
		// Confirming sets state 2 for the plate on the server.
		assertTrue(server("taxistate/taxi?licensePlate=粤BK3067&lon=0&lat=0").contains("\"state\":2"));
		// Two seconds of main-looper time let the posted work run, so the row turns yellow and the
		// arrival sound plays once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		assertEquals(R.drawable.call_yellow, image(row(list, 0)));
		Field pool = TaxiInfoActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		android.media.SoundPool sound = (android.media.SoundPool) pool.get(list);
		assertEquals(1, shadowOf(sound).getResourcePlaybacks(R.raw.temp).size());
		// A further refresh must not play the arrival sound again.
		click(list, R.id.btn_refresh);
		assertEquals(1, shadowOf(sound).getResourcePlaybacks(R.raw.temp).size());
	}

	@Test
	public void aLocatedCityOtherThanTheCurrentOneIsOfferedAndSwitchedTo() throws Exception {
		// The main screen starts first so that its location service takes the Guangzhou fix; the
		// geocoder then names a city other than the stored one.
		start(MainActivity.class);
		fix(GZ_LAT, GZ_LON);
		Address address = new Address(Locale.CHINA);
		address.setLocality("广州市");
		geocoderAnswers(address);
		TaxiInfoActivity list = start(TaxiInfoActivity.class);
		click(shown("您当前所在城市为\"广州市\"是否立即切换？"));
		assertEquals("广州市", text(list, R.id.select_city));
		assertEquals("020", new CityDao(app).queryDefaultCity().getCityCode());
		assertTrue(text(row(list, 0), R.id.common_img_left).startsWith("粤AH2051"));
	}

	@Test
	public void anEmptyListAlertsAndThePickedCityIsStoredAndListed() {
		ActivityController<TaxiInfoActivity> controller = list(GZ_LAT, GZ_LON);
		TaxiInfoActivity list = controller.get();
		// The Guangzhou fix finds no taxi within the default range, so an alert shows and no
		// adapter is set.
		shown("此范围内暂未发现出租车");
		assertNull(rows(list).getAdapter());
		list.findViewById(R.id.select_city).performClick();
		controller.pause();
		TaxiCityActivity picker = start(TaxiCityActivity.class, next(list));
		ListView cities = view(picker, R.id.list_taxipalm_city);
		assertEquals(3, cities.getCount());
		assertEquals("广州市", text(cities.getAdapter().getView(1, null, cities), R.id.common_list_text));
		cities.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals("广州市", new CityDao(app).queryDefaultCity().getCityName());
		// A cancelled result is delivered, yet the list still shows Guangzhou on resume, so it
		// reads the stored default city, not the picker's result.
		shadowOf(list).receiveResult(new Intent(app, TaxiCityActivity.class), Activity.RESULT_CANCELED, null);
		controller.resume();
		settle();
		assertEquals("广州市", text(list, R.id.select_city));
		assertTrue(text(row(list, 0), R.id.common_img_left).startsWith("粤AH2051"));
	}

	@Test
	public void listRowsTellDirectionAndDistanceAndBusyTaxisRefuseTheCall() {
		// A huge saved range makes all six taxis appear.
		app.getSharedPreferences("TaxiInfoActivity", 0).edit().putInt("save_list_range", 10000000).commit();
		TaxiInfoActivity list = list(SZ_LAT, SZ_LON).get();
		// Rows run from nearest to farthest, each giving a compass direction and a distance;
		// spaces are removed before comparing.
		String[] expected = { "往北约300米", "往南约850米", "往西约1公里", "往东约1公里", "往西约2公里", "往北约3公里" };
		for (int i = 0; i < 6; i++) {
			assertEquals("离您当前位置：" + expected[i], text(row(list, i), R.id.common_list_text_subtitle).replace(" ", ""));
		}
		// Row 1 holds a busy taxi and row 3 a booked one, and each refuses the call with its own
		// message.
		row(list, 1).findViewById(R.id.common_img_right).performClick();
		shown("该出租车已载客，请选择其他出租车");
		assertEquals(R.drawable.call_yellow, image(row(list, 3)));
		row(list, 3).findViewById(R.id.common_img_right).performClick();
		shown("该出租车已被预约，请选择其他出租车");
	}

	@Test
	public void callingATaxiOpensResendsClosesItselfAfterFiveMinutesAndClosesOnRequest() throws Exception {
		TaxiCallActivity call = start(TaxiCallActivity.class);
		View button = call.findViewById(R.id.btn_call_taxi);
		assertEquals("我要打车", text(call, R.id.btn_call_taxi));
		button.performClick();
		click(shown("打开我要打车，让司机更快的找到自己，确定要打开吗？"));
		// Confirming opens the driver map and flips the label, and the server then answers "ok" on
		// the cancel path because a call is open.
		assertEquals(TaxiDriverMapViewActivity.class.getName(), next(call).getComponent().getClassName());
		assertEquals("关闭打车", text(call, R.id.btn_call_taxi));
		String cancel = "taxiUserData/cancelTaxiUserDataStatus?imei=" + IMEI;
		assertTrue(server(cancel).contains("\"ok\""));
		// 4:50 of calling have passed: the re-send about 6 s on reopens the call, the next one closes it
		setStatic(TaxiCallActivity.class, "totalLen", 290);
		// Nine seconds of real time let both timed re-sends fire, and waitFor covers the label
		// update that follows.
		Thread.sleep(9000);
		waitFor(() -> "我要打车".equals(text(call, R.id.btn_call_taxi)));
		assertTrue(server(cancel).contains("没有正在进行的打车请求"));

		button.performClick();
		click(shown("打开我要打车，让司机更快的找到自己，确定要打开吗？"));
		// A second press while calling asks to close the call, and confirming clears it on the
		// server.
		button.performClick();
		click(shown("确定关闭我要打车吗？"));
		assertEquals("我要打车", text(call, R.id.btn_call_taxi));
		assertTrue(server(cancel).contains("没有正在进行的打车请求"));
	}

	/** The list tab as the user reaches it: the main screen, a fix, then the tab's own intent. */
	private ActivityController<TaxiInfoActivity> list(double lat, double lon) {
		// The order matters: the main screen must exist so that its location service takes the fix
		// before the tab's intent starts the list, and settle lets the first load finish.
		MainActivity main = start(MainActivity.class);
		fix(lat, lon);
		ActivityController<TaxiInfoActivity> controller = Robolectric.buildActivity(TaxiInfoActivity.class, content(main, "taxiInfo")).setup();
		settle();
		return controller;
	}


	private static ListView rows(Activity list) {
		return view(list, R.id.list_taxi_info);
	}

	private static View row(Activity list, int i) {
		// A new row view is built on each call, so checks always see the adapter's current data.
		return rows(list).getAdapter().getView(i, null, rows(list));
	}

	private static int image(View row) {
		// Returns the resource id that the right icon's drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.common_img_right)).getDrawable()).getCreatedFromResId();
	}

	private static void click(AlertDialog dialog) {
		// Settling lets the work started by the click finish before the next check.
		dialog.getButton(BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The latest shown dialog whose message contains the text, or null. */
	private static AlertDialog find(String text) {
		AlertDialog found = null;
		// Every shown dialog is scanned and the last match is kept, so the latest dialog wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	private static AlertDialog shown(String text) {
		// Polls until a matching dialog has been shown, then returns the latest one.
		waitFor(() -> find(text) != null);
		return find(text);
	}
}
