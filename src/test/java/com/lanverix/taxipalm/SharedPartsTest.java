/*
 * Robolectric tests for the shared pieces the screens rely on: the service that cancels an open
 * taxi call on exit, the Progress helper, the AMap and Baidu location services, the grouped list
 * adapter, the input checks, the DAOs, the HTTP Connection and the update file parser. Each test
 * drives the app through AppTestBase helpers. answering(status, body, call) runs a call against a
 * reply with that status and body and returns the call's result. After such a call, requestLine is
 * read to check the path and query that were sent. fix and geocoderAnswers feed location input to
 * the services.
 */
package com.lanverix.taxipalm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverix.taxipalm.dao.MoreDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.main.MainActivity;
import com.lanverix.taxipalm.main.WelcomeActivity;
import com.lanverix.taxipalm.service.AccessCountService;
import com.lanverix.taxipalm.update.UpdateHandler;
import com.lanverix.taxipalm.update.UpdateVersion;
import com.lanverix.taxipalm.util.GDLocationService;
import com.welvilio.android.commons.CheckNumber;
import com.welvilio.android.commons.Connection;
import com.welvilio.android.commons.IProgressCallBack;
import com.welvilio.android.commons.Progress;
import com.welvilio.android.location.BDLocationService;
import com.welvilio.android.widget.GroupAdapter;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17–21 (services, Progress, location, GroupAdapter) and the rules the DAOs and checks rest on. */
public class SharedPartsTest extends AppTestBase {
	@Test
	public void leavingWhileCallingATaxiCancelsTheCallOnTheServer() throws Exception {
		// The flag is set before the main screen starts, so the back-key exit path treats a taxi
		// call as still open.
		TaxiCallActivity.isOpenCallTaxi = true;
		MainActivity main = start(MainActivity.class);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", dialogText());
		confirm();
		// Robolectric only records started services, so the service is built by hand and given the
		// same intent the exit confirmation sent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertTrue(intent.getBooleanExtra("closeCallTaxi", false));
		AccessCountService service = Robolectric.buildService(AccessCountService.class, intent).create().get();
		answering("200 OK", "{\"log\":\"ok\"}", () -> service.onStartCommand(intent, 0, 1));
		// The trailing space pins imei as the last query parameter, just before the HTTP version
		// in the request line.
		assertTrue(requestLine, String.valueOf(requestLine).contains("/taxiUserData/cancelTaxiUserDataStatus?imei=" + IMEI + " "));
	}

	@Test
	public void progressHandsTheResultToTheMainThreadOrToastsWhenTheServerIsUnreachable() throws Exception {
		// Entries are recorded in call order, and each one notes whether it ran on the main
		// looper.
		List<String> seen = new ArrayList<>();
		new Progress(Robolectric.buildActivity(Activity.class).setup().get(), new IProgressCallBack() {
			public Serializable serializable() {
				seen.add("work on main: " + (Looper.myLooper() == Looper.getMainLooper()));
				return "城市";
			}

			public void excute(Message msg) {
				seen.add(msg.getData().getSerializable("key") + " on main: " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		}).showSpinnerProgress("key");
		// serializable runs on another thread, so the test polls until both callbacks have
		// reported.
		waitFor(() -> seen.size() == 2);
		// The work ran off the main thread, and excute received the returned value under the key
		// given to showSpinnerProgress, on the main thread.
		assertEquals("[work on main: false, 城市 on main: true]", seen.toString());

		// The proxy port is pointed at a port with nothing listening, so every connection is
		// refused; the old value is restored in finally even if waitFor fails.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 lets the system pick a free port, and closing the socket at once leaves
		// that port unused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		TaxiCityActivity cities;
		try {
			cities = Robolectric.buildActivity(TaxiCityActivity.class).setup().get();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("网络不是很给力，请重试", ShadowToast.getTextOfLatestToast());
		// Settling after the toast makes sure no late result sets an adapter on the city list.
		settle();
		assertNull(((ListView) view(cities, R.id.list_taxipalm_city)).getAdapter());
	}

	@Test
	public void amapServiceOfTheMainScreenTakesFixesAndNamesCityAndRoad() throws Exception {
		GDLocationService gd = start(MainActivity.class).locationService;
		// Before any fix the service has no position, so it names no city.
		assertNull(gd.getCityName(app));
		fix(SZ_LAT, SZ_LON);
		// The first fix marks the service as started and stores the coordinates unchanged.
		assertTrue(gd.getIsStart());
		assertEquals(SZ_LAT + "," + SZ_LON, gd.getLat() + "," + gd.getLon());
		// a place without an address: the geocoder's list is empty
		assertNull(gd.getCityName(app));
		assertNull(gd.getRoadName(app, SZ_LAT, SZ_LON));
		Address address = new Address(Locale.CHINA);
		address.setLocality("深圳市");
		address.setFeatureName("深南大道");
		// The address's locality becomes the city name and its feature name becomes the road name.
		geocoderAnswers(address);
		assertEquals("深圳市", gd.getCityName(app));
		assertEquals("深南大道", gd.getRoadName(app, SZ_LAT, SZ_LON));
	}

	@Test
	public void baiduServiceStartedByTheStartScreenTakesFixesAndFindsTheCity() throws Exception {
		BDLocationService bd = BDLocationService.getInstance();
		// The singleton can keep state from earlier tests, so it is torn down first; getIsStart
		// being true then proves that WelcomeActivity started it.
		bd.destoryLocationManager();
		start(WelcomeActivity.class);
		assertTrue(bd.getIsStart());
		fix(SZ_LAT, SZ_LON);
		assertEquals(SZ_LAT + "," + SZ_LON, bd.getLat() + "," + bd.getLon());
		assertEquals("深圳市", bd.getCity(app));
		// a county-level address names a province but no city
		assertNull(answering("200 OK", "200,4,\"湖北省神农架林区\"", () -> bd.getCity(app)));
	}

	@Test
	public void groupAdapterShowsTagRowsAndItemRowsWithTextOrIcon() {
		// A row with only groupTitle is a tag row, and the same map is also passed in the tag
		// list.
		Map<String, Object> tag = Map.of("groupTitle", "常用");
		List<Map<String, Object>> rows = List.of(tag, Map.of("groupTitle", "深圳", "groupItemTitle", "粤B"),
				Map.of("groupTitle", "北京", "groupItemTitle", ""));
		GroupAdapter adapter = new GroupAdapter(app, R.layout.common_list_item_1, R.layout.common_list_item_1, R.id.common_img_left,
				R.id.common_img_right, R.drawable.call_green_noselected, rows, List.of(tag), R.id.common_list_text_subtitle, 0,
				R.drawable.star);
		// Tag rows use view type 0 and item rows use view type 1, and only item rows can be
		// clicked.
		assertEquals("0 1 1", adapter.getItemViewType(0) + " " + adapter.getItemViewType(1) + " " + adapter.getItemViewType(2));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		View tagRow = adapter.getView(0, null, null);
		assertEquals("常用", text(tagRow, R.id.common_img_left));
		// Passing the tag row as convertView checks that an item row still gets its own subtitle,
		// its title and a visible right icon.
		View item = adapter.getView(1, tagRow, null);
		assertEquals("粤B/深圳", text(item, R.id.common_list_text_subtitle) + "/" + text(item, R.id.common_img_left));
		assertEquals(View.VISIBLE, item.findViewById(R.id.common_img_right).getVisibility());
		// With an empty groupItemTitle the subtitle view stays visible and carries a left compound
		// drawable in place of text.
		TextView noText = adapter.getView(2, null, null).findViewById(R.id.common_list_text_subtitle);
		assertEquals(View.VISIBLE, noText.getVisibility());
		assertNotNull(noText.getCompoundDrawables()[0]);
	}

	@Test
	public void checkNumberRules() {
		// Text that mixes in a Chinese character counts as Chinese, while letters and digits alone
		// do not.
		assertTrue(CheckNumber.isChinese("abc深圳"));
		assertFalse(CheckNumber.isChinese("abc123"));
		// An 11-digit number starting 13 passes; a second digit of 2, or only ten digits, fails.
		assertTrue(CheckNumber.isMobileNO("13800138000"));
		assertFalse(CheckNumber.isMobileNO("12800138000") || CheckNumber.isMobileNO("1380013800"));
		assertTrue(CheckNumber.isEmailNO("li.ming@mail.example.com"));
		// A domain without a dot fails, and so does a space in the local part.
		assertFalse(CheckNumber.isEmailNO("li@ming") || CheckNumber.isEmailNO("li ming@example.com"));
		assertTrue(CheckNumber.isNumber("10001"));
		// An empty string is not a number, and neither is a trailing letter.
		assertFalse(CheckNumber.isNumber("10001a") || CheckNumber.isNumber(""));
	}

	@Test
	public void daosGiveEmptyOrNullOnUnknownEmptyOrMalformedAnswers() throws Exception {
		TaxiPalmDao taxis = new TaxiPalmDao(app);
		MoreDao more = new MoreDao(app);
		// With no canned reply, an unknown plate gives null, an unknown city code gives an empty
		// list and a wrong login gives null.
		assertNull(taxis.queryTaxiInfo("广东省", "粤B00000", SZ_LON, SZ_LAT));
		assertTrue(taxis.queryDriverInfos("9999", SZ_LON, SZ_LAT, 5000).isEmpty());
		assertNull(more.queryLoginResult("t4nobody", "wrong1"));
		// Both a malformed body and an empty body are tried: list queries give an empty list and
		// single-result queries give null.
		for (String body : new String[] { "not json", "" }) {
			assertTrue(answering("200 OK", body, taxis::queryTaxiPalmCitys).isEmpty());
			assertTrue(answering("200 OK", body, () -> taxis.queryDriverInfos("0755", SZ_LON, SZ_LAT, 5000)).isEmpty());
			assertNull(answering("200 OK", body, () -> taxis.queryTaxiInfo("广东省", "粤BD1234", SZ_LON, SZ_LAT)));
			assertNull(answering("200 OK", body, () -> more.queryLoginResult("t4", "123456")));
			assertNull(answering("200 OK", body, () -> taxis.queryCloseCallResult(IMEI)));
		}
	}

	@Test
	public void connectionSendsChineseAsUtf8ReadsUtf8AndGivesNullOnAnError() throws Exception {
		assertNull(Connection.getJson(app, "http://api.example:8088/WPCServer/mobile/nosuch"));
		// A 500 status gives null even though the body is valid JSON.
		assertNull(answering("500 Internal Server Error", "{\"log\":\"ok\"}", () -> new MoreDao(app).querySuggestionResult("好", "1")));
		assertEquals("感谢", answering("200 OK", "{\"log\":\"感谢\"}", () -> new MoreDao(app).querySuggestionResult("司机很好", "13800138000")));
		// The Chinese text goes out percent-encoded as UTF-8 bytes, and the trailing space pins
		// info as the last parameter.
		assertTrue(requestLine, requestLine.contains("contact=13800138000&info=" + URLEncoder.encode("司机很好", UTF_8) + " "));
	}

	@Test
	public void anUpdateFileWithoutVersionOffersNothing() throws Exception {
		// The file has no version element.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><title>新版本</title><description>修复</description></update>";
		UpdateHandler handler = new UpdateHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)), handler);
		// A missing version stays at -1, while the title is still read.
		assertEquals(-1, handler.getUpdate().getVersion());
		assertEquals("新版本", handler.getUpdate().getTitle());
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The same file served to UpdateVersion offers no dialog, because its version is -1.
		answering("200 OK", xml, () -> {
			new UpdateVersion(screen, "http://update.example:8088/u.xml", "http://update.example:8088/u.apk", false).update();
			return null;
		});
		settle();
		assertNull(dialog());
	}
}
