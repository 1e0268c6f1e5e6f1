/*
 * Drives the three taxi map screens under Robolectric with Guangzhou as the default city. For a
 * given GPS fix, it checks what each screen shows, the bubble a tapped marker opens, the call flow
 * from that bubble and the booking state the server reports afterwards. Every controller built
 * through show is kept in shown, so close can tear it down after each test. The helpers chain: tap
 * centres the map on a marker and touches the middle to get its bubble, call clicks that bubble's
 * call button and answers yes to the dial question, and range picks an entry from the distance
 * list.
 */
package com.lanverix.taxipalm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.dao.TaxiPalmDao;
import com.lanverix.taxipalm.entity.TaxiInfo;
import com.lanverix.taxipalm.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: the driver map, the single-taxi map and the taxi list map, in Guangzhou. */
public class TaxiMapsTest extends AppTestBase {
	/**
	 * The fix used where taxis are found, in degrees; as microdegrees its latitude is the 23129100
	 * that centre reports after a refresh.
	 */
	private static final double LAT = 23.1291, LON = 113.2644;
	private static final String NONE = "此范围内暂未发现出租车";
	private final List<ActivityController<?>> shown = new ArrayList<>();

	@Before
	public void guangzhou() {
		// Runs before each test, so every screen starts with Guangzhou as the default city.
		new CityDao(app).updateDefaultCity("广东省", "广州市", "020");
	}

	@After
	public void close() {
		for (ActivityController<?> c : shown) {
			// Each controller goes through pause, stop and destroy in that order, including one a
			// test has already paused.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void driverMapBubbleCallsAFreeTaxiAndBooksItOnReturn() throws Exception {
		ActivityController<?> c = driverMap(LAT, LON);
		Activity map = c.get();
		assertEquals("1公里", text(map, R.id.btn_distance));
		// At the Guangzhou fix the alert text must differ from the no-taxi one.
		assertNotEquals(NONE, dialogText());
		View bubble = tap(map, 23.127076, 113.268211);
		assertEquals("粤AH2051(羊城出租汽车公司)\n距离：约450米", text(bubble, R.id.map_bubbleTitle));
		assertEquals(R.drawable.call_blue, shadowOf(bubble.findViewById(R.id.taxi_call).getBackground()).getCreatedFromResId());
		// while the question is open the phone moves away and a refresh finds no taxi: the tapped one is still called
		assertEquals("点击“是”司机开始计费，点击“否”取消约车", call(c, bubble, "13800200007", () -> {
			fix(23.2, 113.2);
			view(map, R.id.btn_refresh).performClick();
			settle();
		}));
		confirm();
		// A state of 2 in the server's reply is what these tests take as the taxi being booked.
		assertTrue(server("taxistate/taxi?licensePlate=粤AH2051&lon=0&lat=0").contains("\"state\":2"));
	}

	@Test
	public void driverMapAlertsWhenNoTaxiFollowsMeOnRefreshAndTimerKeepsRangeAndZoomEnds() throws Exception {
		// At this fix the opening range finds no taxi, so the alert shows and the map holds a
		// single overlay.
		ActivityController<?> c = driverMap(23.2, 113.2);
		Activity map = c.get();
		assertEquals(NONE, dialogText());
		assertEquals(1, ((MapView) view(map, R.id.map_station)).getOverlays().size());
		fix(LAT, LON);
		view(map, R.id.btn_refresh).performClick();
		settle();
		// After a refresh the map is centred on the fix: 23.1291 degrees is 23129100 microdegrees.
		assertEquals(23129100, centre(map));
		fix(23.2, 113.2);
		// No refresh is pressed here: after the fix moves and eight seconds pass, the screen
		// itself must recentre on 23.2, that is 23200000.
		Thread.sleep(8000);
		waitFor(() -> centre(map) == 23200000);
		range(map, 3);
		assertEquals("无限", text(map, R.id.btn_distance));
		zoomStopsAtTheEnds(map);
		// After the pause, a newly built driver map still shows 无限, so the chosen range outlives
		// the activity that picked it.
		c.pause();
		assertEquals("无限", text(show(TaxiDriverMapViewActivity.class, new Intent(app, TaxiDriverMapViewActivity.class)).get(), R.id.btn_distance));
	}

	@Test
	public void taxiMapShowsTheTaxiWithoutAFixRefreshesAndCallsIt() throws Exception {
		// The taxi comes straight from the DAO for Guangzhou's province and reaches the screen in
		// the taxiInfo extra.
		TaxiInfo taxi = new TaxiPalmDao(app).queryTaxiInfo("广东省", "粤AP0925", 0, 0);
		ActivityController<?> c = show(TaxiMapViewActivity.class, new Intent(app, TaxiMapViewActivity.class).putExtra("taxiInfo", taxi));
		Activity map = c.get();
		MapView mapView = view(map, R.id.map_station);
		// No fix is set yet, so the screen toasts that it has no position and draws only one
		// overlay.
		assertEquals("抱歉，没有定位到您的位置信息，请到卫星信号好的地方", ShadowToast.getTextOfLatestToast());
		assertEquals(1, mapView.getOverlays().size());
		fix(LAT, LON);
		view(map, R.id.btn_refresh).performClick();
		settle();
		draw(map);
		// Once a refresh has a fix, the overlays grow from one to two, and the map's first child
		// is the bubble.
		assertEquals(2, mapView.getOverlays().size());
		View bubble = mapView.getChildAt(0);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("粤AP0925（珠江客运有限公司）\n距离：约2公里", text(bubble, R.id.map_bubbleTitle));
		assertEquals("点击“是”司机开始计费，点击“否”取消约车", call(c, bubble, "13800200010"));
		confirm();
		assertTrue(server("taxistate/taxi?licensePlate=粤AP0925&lon=0&lat=0").contains("\"state\":2"));
		// Two seconds of main-looper time pass before the redraw; the call button of the now
		// booked taxi must then use call_yellow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		draw(map);
		assertEquals(R.drawable.call_yellow, shadowOf(bubble.findViewById(R.id.taxi_call).getBackground()).getCreatedFromResId());
		view(map, R.id.btn_back).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void listMapShowsTheCityTaxisAndBooksACalledOneByItsImei() throws Exception {
		// The list map starts with no fix, so it opens on the no-taxi alert.
		ActivityController<?> c = show(TaxiListMapViewActivity.class, new Intent(app, TaxiListMapViewActivity.class));
		Activity map = c.get();
		MapView mapView = view(map, R.id.map_station);
		assertEquals(NONE, dialogText());
		fix(LAT, LON);
		view(map, R.id.btn_refresh).performClick();
		settle();
		// At the opening range there are three overlays; widening to 无限 raises that to seven.
		assertEquals(3, mapView.getOverlays().size());
		range(map, 3);
		assertEquals("无限", text(map, R.id.btn_distance));
		assertEquals(7, mapView.getOverlays().size());
		// The private defaultMarker field of overlay 1 is read by reflection to check the marker
		// icon.
		Drawable icon = (Drawable) field(mapView.getOverlays().get(1), "defaultMarker");
		assertEquals(R.drawable.taxi_blue_2, shadowOf(icon).getCreatedFromResId());
		zoomStopsAtTheEnds(map);
		View bubble = tap(map, 23.14017, 113.297485);
		assertEquals("粤AW8107(珠江客运有限公司)\n距离：约3公里", text(bubble, R.id.map_bubbleTitle));
		// Unlike the other two maps, the list map asks on return whether the booking worked.
		assertEquals("您刚召车电话是否预约成功？", call(c, bubble, "13800200012"));
		confirm();
		assertTrue(server("taxistate/taxi?licensePlate=粤AW8107&lon=0&lat=0").contains("\"state\":2"));
	}

	@Test
	public void callingACarryingOrBookedTaxiFromItsBubbleIsRefused() {
		Activity map = show(TaxiListMapViewActivity.class, new Intent(app, TaxiListMapViewActivity.class)).get();
		fix(LAT, LON);
		range(map, 1);
		// The first point holds a carrying taxi and the second a booked one; each call click must
		// be refused with its own alert.
		tap(map, 23.125101, 113.252454).findViewById(R.id.taxi_call).performClick();
		assertEquals("该出租车已载客，请选择其他出租车", dialogText());
		tap(map, 23.1353, 113.265589).findViewById(R.id.taxi_call).performClick();
		assertEquals("该出租车已被预约，请选择其他出租车", dialogText());
	}

	/** The app's main screen, then the driver map of its current tab (打车), at the given fix. */
	private ActivityController<?> driverMap(double lat, double lon) {
		// The main activity starts before the fix is set; the driver map is then built from the
		// intent that content gives for the current tab.
		MainActivity main = start(MainActivity.class);
		fix(lat, lon);
		return show(TaxiDriverMapViewActivity.class, content(main, main.getTabHost().getCurrentTabTag()));
	}


	private <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and visible in turn; the controller is then
		// recorded for close.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shown.add(c);
		settle();
		return c;
	}

	/** Taps the marker at the point (the map centred on it) and returns the bubble then shown. */
	private static View tap(Activity map, double lat, double lon) {
		MapView mapView = view(map, R.id.map_station);
		// With zoom 16 and the centre on the point, the touches go 5 px above the middle, which
		// lands inside a marker bounded bottom-centre on its point.
		mapView.getController().setZoom(16);
		mapView.getController().setCenter(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)));
		idle();
		draw(map);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 5, 0));
		}
		// Scans until a visible child turns up; if none does, getChildAt goes past the end,
		// returns null and the call throws.
		for (int i = 0;; i++) {
			if (mapView.getChildAt(i).getVisibility() == View.VISIBLE) {
				return mapView.getChildAt(i);
			}
		}
	}

	/** The bubble's call: the driver's number confirmed and dialled, then back from the dialer; the question then asked. */
	private static String call(ActivityController<?> c, View bubble, String phone) {
		return call(c, bubble, phone, () -> {});
	}

	/** The same, with what happens while the driver's number is asked about. */
	private static String call(ActivityController<?> c, View bubble, String phone, Runnable meanwhile) {
		bubble.findViewById(R.id.taxi_call).performClick();
		settle();
		assertEquals("是否拨打电话召车？\r\n司机电话：" + phone, dialogText());
		// The dialog is taken before meanwhile runs, so the positive click reaches this question
		// even if meanwhile opens another.
		AlertDialog asked = dialog();
		meanwhile.run();
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent dial = next(c.get());
		assertEquals(Intent.ACTION_CALL + " tel:" + phone, dial.getAction() + " " + dial.getData());
		// Pausing and resuming stands for coming back from the dialer; the dialog read afterwards
		// is the follow-up question.
		c.pause().resume();
		return dialogText();
	}

	/**
	 * item is the index clicked in the list the distance button opens; these tests use 1 and 3,
	 * and 3 gives 无限.
	 */
	private static void range(Activity map, int item) {
		view(map, R.id.btn_distance).performClick();
		shadowOf(dialog()).clickOnItem(item);
		settle();
	}

	/** Zooming in past the closest and out past the farthest zoom leaves the next step one step away. */
	private static void zoomStopsAtTheEnds(Activity map) throws Exception {
		// Seven zoom-ins overshoot the stub's closest zoom of 18, so one zoom-out lands on 17;
		// fifteen zoom-outs overshoot the farthest zoom of 3, so one zoom-in lands on 4.
		for (int i = 0; i < 7; i++) {
			view(map, R.id.btn_zoomin).performClick();
		}
		view(map, R.id.btn_zoomout).performClick();
		assertEquals(17, field(view(map, R.id.map_station), "zoom"));
		for (int i = 0; i < 15; i++) {
			view(map, R.id.btn_zoomout).performClick();
		}
		view(map, R.id.btn_zoomin).performClick();
		assertEquals(4, field(view(map, R.id.map_station), "zoom"));
	}

	private static int centre(Activity map) {
		try {
			// The package-private center field is read by reflection; any failure becomes an
			// AssertionError, so the lambdas given to waitFor need no throws clause.
			return ((GeoPoint) field(view(map, R.id.map_station), "center")).getLatitudeE6();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
