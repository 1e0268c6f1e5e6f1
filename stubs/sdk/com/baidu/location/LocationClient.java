// Stand-in for the Baidu location SDK's LocationClient: fixes from the platform's gps provider,
// the street from the platform Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			BDLocation fix = new BDLocation(lat, lon, street(lat, lon));
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(fix);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gpsListener,
				Looper.getMainLooper());
		started = true;
	}

	public void stop() {
		locationManager.removeUpdates(gpsListener);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	private String street(double lat, double lon) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getThoroughfare();
		} catch (IOException e) {
			return null;
		}
	}
}
