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

	/** The addresses found, an empty list where there is none; fails when the platform geocoder fails. */
	public List<Address> getFromLocation(double lat, double lon, int maxResults) throws AMapException {
		try {
			return geocoder.getFromLocation(lat, lon, maxResults);
		} catch (IOException e) {
			throw new AMapException("geocoder failed", e);
		}
	}
}
