// Stand-in for the AMap SDK's Overlay: something a MapView draws over the map.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** A tap at view pixel (x, y); true when this overlay takes it. */
	boolean tapAt(float x, float y, MapView mapView) {
		return false;
	}
}
