/*
 * Holds fixed endpoint strings for the app server, its update package and its version file, plus
 * store and site links, alongside one mutable static string.
 */
package com.lanverix.taxipalm.util;

public class Config {
	/**
	 * Not final and starts as null, so any code can assign or overwrite it at any time.
	 */
	public static String imei;
	public static final String GOOGLE_URL = "https://play.google.com/store/apps/details?id=com.welvilio.wpc&feature=search_result#?t=W10.";
	public static final String APPSHOW = "http://www.company.example";

	
	public static final String SERVER_URL = "http://app-server.example:8088/WPCServer/mobile/";
	public static final String SERVERDOWNLOADURL = "http://app-server.example:8088/WPCServer/update/updatetaxi/TaxiPalm.apk";
	public static final String SERVERVERSIONURL = "http://app-server.example:8088/WPCServer/update/updatetaxi/update.xml";
}
