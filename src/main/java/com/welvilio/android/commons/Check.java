/*
 * Checks connectivity, the GPS provider and server reachability. The first two prompt the user
 * with a dialog that can jump to the matching settings screen when something is off.
 */
package com.welvilio.android.commons;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Check {
	/**
	 * Returns false and shows a dialog leading to wireless settings when there is no active
	 * network or it is unavailable. It also returns false, with no dialog, when the active network
	 * is neither mobile nor Wi-Fi.
	 */
	public static boolean checkNetwork(final Context context) {
		boolean isOk = true;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if ((info == null) || !info.isAvailable()) {
			Dialog.confirm(context, "当前网络不可用,请检查您的网络设置",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					CallApp.callWirelessSetting(context);
				}
			});
			isOk = false;
		} else if (info.getType() != ConnectivityManager.TYPE_MOBILE
				&& info.getType() != ConnectivityManager.TYPE_WIFI) {
			isOk = false;
		}
		return isOk;
	}

	/**
	 * Prompts only when GPS is disabled and reports nothing back, so callers cannot tell whether
	 * the user turned it on.
	 */
	public static void checkGPS(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Dialog.confirm(context, "是否开启GPS定位提高精确度？",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					CallApp.callLocationSetting(context);
				}
			});
		}
	}

	/**
	 * Makes a blocking HTTP request, so it must run off the main thread, as Progress does. It
	 * returns true only for status 200; any other status, a malformed URL or any I/O failure gives
	 * false. The connect timeout is 10 seconds.
	 */
	public static boolean checkURL(final String url) {
		boolean flg = false;
		try {
			URL _url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) _url
					.openConnection();
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != 200) {
				flg = false;
			} else {
				flg = true;
			}
			conn.disconnect();
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}
		return flg;
	}
}
