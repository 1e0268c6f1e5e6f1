/*
 * Walks the app's start-up chain under Robolectric. For each intent it builds the activity,
 * delivers one GPS location, and idles the main looper for about five seconds. It then prints the
 * visible texts and writes a PNG of the window. After each screen it prints the stored default
 * city and follows the next intent the activity started. For a TabActivity it also builds the
 * content of the current tab. The screens counter, shared by launch() and start(), numbers the
 * files and stops the walk at ten.
 */
package com.lanverix.taxipalm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.entity.City;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=Launch): starts the launcher activity as the host would,
 * follows the activities it opens by itself, prints each screen's texts and saves it as
 * target/screen-N-Name.png. The host's part only: an IMEI, a location fix, tab contents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Counts screens built so far, tab contents included; it is incremented in start().
	 */
	private int screens;

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861350000099999");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Ends when a screen starts nothing further, or after 10 screens, so screens that keep
		// opening each other cannot loop forever.
		while (intent != null && screens < 10) {
			Activity activity = start(intent);
			// Read after every screen; queryDefaultCity must return a city here, or the print
			// below throws.
			City city = new CityDao(context).queryDefaultCity();
			System.out.println("  (database: default city " + city.getArea() + " " + city.getCityName() + " " + city.getCityCode() + ")");
			// Taken before the tab content is built; any intent started by the tab content is not
			// followed.
			intent = shadowOf(activity).getNextStartedActivity();
			if (activity instanceof TabActivity) {
				TabHost tabHost = ((TabActivity) activity).getTabHost();
				String tag = tabHost.getCurrentTabTag();
				// Only the current tab is built, and it counts as one of the ten screens.
				start(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent());
			}
		}
	}

	private Activity start(Intent intent) throws Exception {
		// Needs an explicit component in the intent; the class is loaded by name and must be an
		// Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() carries the activity through create, start and resume, so location listeners
		// registered in those steps are in place for the location below.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5431);
		fix.setLongitude(114.0579);
		fix.setTime(System.currentTimeMillis());
		// Delivered once per screen, after setup, so listeners registered during start-up receive
		// it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Fifty 100 ms sleeps, each followed by idling the main looper, give background threads
		// real time to post their results; about five seconds per screen.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		String name = cls.getSimpleName();
		System.out.println("=== screen " + (++screens) + ": " + name);
		printTexts(root);
		// Requires a laid-out decor view; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; the first screen becomes, for example,
		// target/screen-1-WelcomeActivity.png.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + screens + "-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return activity;
	}

	private void printTexts(View view) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; buttons and edit fields are TextViews too, so their labels and
		// contents print as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
