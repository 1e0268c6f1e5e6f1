/*
 * Keeps one shared instance that subscribes to AMap location updates from the "gps" and "lbs"
 * providers, caches the latest fix, and reverse-geocodes coordinates into a road or city name.
 * startLocationManager must run before getRoadName or getCityName, because it creates the geocoder
 * those methods use. isStart becomes true only after the first non-null fix arrives, and
 * destoryLocationManager sets it back to false. lat and lon stay 0 until a fix arrives, and the
 * geocoding methods treat a longitude of 0 as "no position yet".
 */
package com.lanverix.taxipalm.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;
import com.amap.mapapi.map.MapActivity;

import java.util.List;

public class GDLocationService extends MapActivity implements LocationListener {
	
	/**
	 * Minimum time between updates, in milliseconds, passed to requestLocationUpdates together
	 * with the 10 metre minimum distance below.
	 */
	private static final long mLocationUpdateMinTime = 2000;
	private static final float mLocationUpdateMinDistance = 10f;
	private LocationManagerProxy locationManager = null;
	private Location location;
	private Geocoder geocoder;
	private double lat, lon;
	private boolean isStart = false;

	private static GDLocationService locationService;

	private GDLocationService() {

	}
	
	/**
	 * Synchronized so that two threads making the first call at the same time still get a single
	 * shared instance.
	 */
	public static synchronized GDLocationService getInstance() {
		if (locationService == null) {
			locationService = new GDLocationService();
		}
		return locationService;
	}

	public void startLocationManager(Context context) {
		geocoder = new Geocoder(context);
		locationManager = LocationManagerProxy.getInstance(context);
		// getProviders(true) lists only enabled providers, and the loop registers this listener
		// for "gps" and "lbs" alone, skipping any other name.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			if (!("gps".equals(provider) || ("lbs"
					.equals(provider)))) {
				continue;
			} else {
				locationManager.requestLocationUpdates(provider,
						mLocationUpdateMinTime, mLocationUpdateMinDistance,
						this);
			}
		}
	}

	/**
	 * Removes this listener and drops the manager, but the cached lat, lon and location keep their
	 * last values.
	 */
	public void destoryLocationManager() {
		isStart = false;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	public Location getLocation() {
		return location;
	}

	public boolean getIsStart() {
		return isStart;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			this.location = location;
			Log.i("myTag", "lat:" + lat + "   lon:" + lon);
				// Set only once a non-null fix has been stored, so callers can poll getIsStart to
				// learn whether lat and lon are real.
				isStart = true;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}  

	/**
	 * Geocodes the lat and lon passed in, not the cached fix, and returns the feature name; it
	 * returns null when lon is 0, when geocoding throws, or when no address is found.
	 */
	public String getRoadName(Context context, double lat, double lon) {
		String _address = null;
		if (lon != 0) {
			Address address = null;
			try {
				address = firstAddress(lat, lon);
			} catch (AMapException e) {
				e.printStackTrace();
			}
			if (address != null) {
				_address = address.getFeatureName();
			}
		}
		return _address;
	}

	/**
	 * Same flow as getRoadName but uses the cached fix and returns the locality, so it gives null
	 * until onLocationChanged has stored a non-zero longitude.
	 */
	public String getCityName(Context context) {
		String _address = null;
		if (lon != 0) {
			Address address = null;
			try {
				address = firstAddress(lat, lon);
			} catch (AMapException e) {
				e.printStackTrace();
			}
			if (address != null) {
				_address = address.getLocality();
			}
		}
		return _address;
	}

	/**
	 * Asks for at most one result and maps an empty list to null, so callers only need a null
	 * check.
	 */
	private Address firstAddress(double lat, double lon) throws AMapException {
		// 没有地址的位置得到空列表
		List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
		return addresses.isEmpty() ? null : addresses.get(0);
	}
}
