/*
 * Static helpers that launch other apps or system screens through Intents: map directions,
 * location and wireless settings, and a direct phone call.
 */
package com.welvilio.android.commons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class CallApp {
	/**
	 * Takes longitude before latitude but formats each point as "lat,lon": slon=116.4 and
	 * slat=39.9 give saddr=39.9,116.4. It first targets the Maps activity explicitly, and if that
	 * is missing it resends the same URL without a class, so any handler of the link opens it.
	 */
	public static void callGoogleMap(Context context, double slon, double slat,
									 double elon, double elat) {
		try {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(String
							.format("http://maps.google.com/maps?f=q&h1=en&geocode=&saddr=%s,%s&daddr=%s,%s",
									slat, slon, elat, elon)));
			// Adds no flags; the intent keeps its default flags.
			intent.addFlags(0);
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			context.startActivity(intent);
		} catch (ActivityNotFoundException nofound) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(String
							.format("http://maps.google.com/maps?f=q&h1=en&geocode=&saddr=%s,%s&daddr=%s,%s",
									slat, slon, elat, elon)));
			context.startActivity(intent);
		}
	}

	public static void callLocationSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

	public static void callWirelessSetting(Context context) {
		Intent wifiSettingsIntent = new Intent(
				Settings.ACTION_WIRELESS_SETTINGS);
		context.startActivity(wifiSettingsIntent);
	}

	/**
	 * ACTION_CALL dials at once with no confirmation step and needs the CALL_PHONE permission.
	 */
	public static void callPhone(Context context, String phoneNO) {
		final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format(
				"tel:%s", phoneNO)));
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
