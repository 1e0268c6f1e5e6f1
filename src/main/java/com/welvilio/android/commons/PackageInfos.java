/*
 * Reads this app's own versionName and versionCode from the PackageManager. NameNotFoundException
 * is rethrown unchecked as IllegalStateException, so callers need no try block.
 */
package com.welvilio.android.commons;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfos {
	/**
	 * 版本名称(versionName)
	 */
	public static String getVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * 版本号(versionCode)
	 */
	public static int getCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
