/*
 * Robolectric tests for the welcome screen and the guide pager. They cover first and later starts,
 * the guide resetting the default city and reporting the installation, the page count needed to
 * reveal the guide's button, the back key, and how the pager reacts to slow drags and right
 * flings. Touch input is built by drag as a down event, five evenly spaced moves and an up event.
 * The tests read the current page from the static GuideActivity.curentPage.
 */
package com.lanverix.taxipalm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;
import com.lanverix.taxipalm.guide.GuideActivity;
import com.lanverix.taxipalm.main.MainActivity;
import com.lanverix.taxipalm.main.WelcomeActivity;
import com.lanverix.taxipalm.service.AccessCountService;
import com.lanverix.taxipalm.view.ViewViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the start and the guide. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartMakesTheDefaultCityAndOpensTheGuide() {
		// Deleting the database makes this a first start, so the default city has to be created
		// again.
		app.deleteDatabase("taxipalm.db");
		// The launcher's intent is used, so the screen starts as it would from the home screen.
		WelcomeActivity welcome = start(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The welcome picture is the first child of the content view.
		ImageView picture = (ImageView) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.welcome, shadowOf(picture.getDrawable()).getCreatedFromResId());
		City city = new CityDao(app).queryDefaultCity();
		assertEquals("广东省/深圳市/0755", city.getArea() + "/" + city.getCityName() + "/" + city.getCityCode());
		// isFirst is cleared, so the next start skips the guide.
		assertFalse(app.getSharedPreferences("TaxiPalm", Context.MODE_PRIVATE).getBoolean("isFirst", true));
		Intent guide = next(welcome);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("1", guide.getStringExtra("miType"));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterStartsOpenTheMainScreen() {
		// commit writes synchronously, so the flag is stored before the welcome screen reads it.
		app.getSharedPreferences("TaxiPalm", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertEquals(MainActivity.class.getName(), next(welcome).getComponent().getClassName());
	}

	@Test
	public void guideSwipesToTheLastPageWhoseButtonOpensTheMainScreen() throws Exception {
		// Beijing is stored first, so the check below shows that opening the guide resets the
		// default city to Shenzhen.
		new CityDao(app).updateDefaultCity("北京市", "北京市", "010");
		GuideActivity guide = start(GuideActivity.class, new Intent(app, GuideActivity.class).putExtra("miType", "1"));
		assertEquals("深圳市", new CityDao(app).queryDefaultCity().getCityName());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AccessCountService.class.getName(), service.getComponent().getClassName());
		assertEquals("installation", service.getStringExtra("name"));
		AccessCountService counter = Robolectric.buildService(AccessCountService.class, service).create().get();
		answering("200 OK", "{\"log\":\"ok\"}", () -> counter.onStartCommand(service, 0, 1));
		// The trailing space pins operate=Android as the last parameter of the statistics request.
		assertTrue(requestLine, requestLine.contains("/statistic/statistic?imei=" + IMEI + "&operate=Android "));

		ViewViewGroup pager = (ViewViewGroup) ((ViewGroup) guide.findViewById(R.id.GridView01)).getChildAt(0);
		View button = guide.findViewById(R.id.btn_guide);
		// Each of the three left swipes moves one page forward; the button stays hidden until the
		// third swipe reaches the last page.
		for (int page = 1; page <= 3; page++) {
			assertEquals(View.GONE, button.getVisibility());
			swipeLeft(pager);
			assertEquals(page, GuideActivity.curentPage);
		}
		assertEquals(View.VISIBLE, button.getVisibility());
		SystemClock.sleep(1000);
		button.performClick();
		assertEquals(MainActivity.class.getName(), next(guide).getComponent().getClassName());
	}

	@Test
	public void guideBackKeyOpensTheMainScreen() {
		GuideActivity guide = start(GuideActivity.class, new Intent(app, GuideActivity.class).putExtra("miType", "1"));
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), next(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void pagerSnapsBackOnAShortSlowDragAndGoesBackOnARightFling() {
		// Starting on page 1 leaves room to test both a failed move and a move back.
		GuideActivity guide = start(GuideActivity.class, new Intent(app, GuideActivity.class).putExtra("miType", "1"));
		ViewViewGroup pager = (ViewViewGroup) ((ViewGroup) guide.findViewById(R.id.GridView01)).getChildAt(0);
		swipeLeft(pager);
		// A drag of 30 px over two seconds is too short and slow to turn the page, so it snaps
		// back to page 1.
		drag(pager, 200, 170, 2000);
		assertEquals(1, GuideActivity.curentPage);
		// A 200 px rightward drag in 100 ms goes back to page 0, and a second one stays there
		// because there is no earlier page.
		drag(pager, 50, 250, 100);
		assertEquals(0, GuideActivity.curentPage);
		drag(pager, 50, 250, 100);
		assertEquals(0, GuideActivity.curentPage);
		assertFalse(GuideActivity.isMove);
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	/**
	 * Moves the finger 200 px to the left in 100 ms, which turns to the next page.
	 */
	private static void swipeLeft(View pager) {
		drag(pager, 250, 50, 100);
	}

	/** A finger from x to x2 in the given time, as the touch screen reports it. */
	private static void drag(View pager, float x, float x2, long ms) {
		// All events share one down time, and their event times are spread over ms.
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 200, 0));
		// For drag(250, 50, 100) the moves reach x = 210, 170, 130, 90 and 50 at +20 to +100 ms,
		// with y fixed at 200.
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 5, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, x2, 200, 0));
		// Idling runs the work the pager posts after the finger lifts, so the page has settled
		// before the caller checks it.
		idle();
	}
}
