// Stand-in for the AMap SDK's Geocoder: hands on to android.location.Geocoder.
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

import java.io.IOException;
import java.util.List;

public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	/** Fails when the platform geocoder fails or finds no address. */
	public List<Address> getFromLocation(double lat, double lon, int maxResults) throws AMapException {
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(lat, lon, maxResults);
		} catch (IOException e) {
			throw new AMapException("geocoder failed", e);
		}
		if (addresses == null || addresses.isEmpty()) {
			throw new AMapException("no address found", null);
		}
		return addresses;
	}
}
