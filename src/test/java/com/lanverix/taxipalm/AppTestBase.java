package com.lanverix.taxipalm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.lanverix.taxipalm.abstracts.AbstractActivity;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.abstracts.AbstractMapTabActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.util.GDLocationService;
import com.welvilio.android.location.BDLocationService;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: a fresh app process (the app keeps its state in statics), the host's part
 * (IMEI, location fixes), waiting for background work, dialogs, and asking the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String IMEI = "861350000088888";
	protected static final double SZ_LAT = 22.5431, SZ_LON = 114.0579;
	protected Application app;
	/** The raw request line that answering(...) received. */
	protected String requestLine;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(GDLocationService.class, "locationService", null);
		setStatic(BDLocationService.class, "locationService", null);
		AbstractActivity.currentCity = null;
		AbstractMapActivity.currentCity = null;
		AbstractMapTabActivity.currentCity = null;
		for (Class<?> screen : new Class<?>[] { TaxiInfoActivity.class, TaxiDriverMapViewActivity.class,
				TaxiMapViewActivity.class, TaxiListMapViewActivity.class }) {
			setStatic(screen, "isCall", false);
		}
		setStatic(TaxiCallActivity.class, "totalLen", 0);
		TaxiCallActivity.isOpenCallTaxi = false;
		stopTimers();
		for (Class<?> screen : new Class<?>[] { TaxiInfoActivity.class, TaxiDriverMapViewActivity.class,
				TaxiMapViewActivity.class }) {
			setStatic(screen, "isBoBao", false);
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		new CityDao(app).initDefaultCity();
	}

	/** The screens' refresh timers are static and run on real time: none outlives a test. */
	@After
	public void stopTimers() throws Exception {
		Object[][] timers = { { TaxiCallActivity.class, "timer", "timerTask" }, { TaxiDriverMapViewActivity.class, "timer", "timerTask" },
				{ TaxiInfoActivity.class, "timer", "timerTask" } };
		for (Object[] screen : timers) {
			for (int i = 1; i < 3; i++) {
				Field field = ((Class<?>) screen[0]).getDeclaredField((String) screen[i]);
				field.setAccessible(true);
				Object running = field.get(null);
				if (running != null) {
					running.getClass().getMethod("cancel").invoke(running);
				}
				field.set(null, null);
			}
		}
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts a screen as the host does and lets its first background work finish. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** A location fix, as the phone's gps gives it: 3 s after the last (the platform passes one on every 2 s). */
	protected void fix(double lat, double lon) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, running the main looper, for at most 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
			idle();
		}
	}

	/** Lets the background work of a click or a start (server calls, async tasks) finish. */
	protected static void settle() {
		for (int i = 0; i < 15; i++) {
			sleep(40);
			idle();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogText() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, …). */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		settle();
	}

	protected static void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Draws the screen, as the device's renderer does (the map fills in its bubbles here). */
	protected static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888)));
	}

	/** Asks the server stand-in directly, e.g. server("taxistate/taxi?licensePlate=粤BD1234&lon=0&lat=0"). */
	protected static String server(String pathAndQuery) throws Exception {
		String url = "http://api.example:8088/WPCServer/mobile/" + pathAndQuery;
		String body = com.welvilio.android.commons.Connection.getJson(null, url);
		if (body == null) {
			throw new AssertionError("no answer for " + url);
		}
		return body;
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The intent of a tab of the main screen, which the host builds the tab's activity from. */
	protected static Intent content(TabActivity main, String tag) {
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/** A private field of the app or a stand-in, declared in the owner's class or a superclass. */
	protected static Object field(Object owner, String name) throws Exception {
		for (Class<?> cls = owner.getClass();; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				if (cls.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** The phone's geocoder answers this address (Robolectric keeps answers per geocoder: the AMap location service's own). */
	protected static void geocoderAnswers(Address address) throws Exception {
		Object amap = field(GDLocationService.getInstance(), "geocoder");
		shadowOf((Geocoder) field(amap, "geocoder")).setFromLocation(List.of(address));
	}

	protected static <T extends View> T view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Runs the call with the app's hosts pointed at a one-shot listener answering status and body; keeps the raw request line. */
	protected <T> T answering(String status, String body, Callable<T> call) throws Exception {
		byte[] bytes = body.getBytes(UTF_8);
		return answering(status + "\r\nContent-Length: " + bytes.length, bytes, call);
	}

	/** As above, with the status and headers given: without a Content-Length the body ends where the listener closes. */
	protected <T> T answering(String head, byte[] body, Callable<T> call) throws Exception {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
			Thread listener = new Thread(() -> {
				try (Socket client = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), ISO_8859_1));
					requestLine = request.readLine();
					for (String header = request.readLine(); header != null && !header.isEmpty(); header = request.readLine()) {
						// read to the end of the request, so that closing sends no reset
					}
					client.getOutputStream().write(("HTTP/1.1 " + head + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
					client.getOutputStream().write(body);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			listener.start();
			T result = call.call();
			listener.join(10000);
			return result;
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
