// Stand-in for the Baidu location SDK's BDLocation: one fix.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String street;

	BDLocation(double latitude, double longitude, String street) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.street = street;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Null when the geocoder knows no street here. */
	public String getStreet() {
		return street;
	}
}
