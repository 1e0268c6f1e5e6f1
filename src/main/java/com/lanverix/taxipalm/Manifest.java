/*
 * Holds a permission name constant, nested under a permission class.
 */
package com.lanverix.taxipalm;

public final class Manifest {
	public static final class permission{
		//百度地圖permission
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	}
}
