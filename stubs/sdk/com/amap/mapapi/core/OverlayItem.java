// Stand-in for the AMap SDK's OverlayItem: one marker of an ItemizedOverlay.
package com.amap.mapapi.core;

public class OverlayItem {
	private final GeoPoint point;

	/** The title and snippet are not shown by this stand-in. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
