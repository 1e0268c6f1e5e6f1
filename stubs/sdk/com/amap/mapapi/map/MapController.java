// Stand-in for the AMap SDK's MapController: moves and zooms a MapView.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Clamped to the zoom range. */
	public void setZoom(int zoom) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		changed();
	}

	/** False when already at the closest zoom. */
	public boolean zoomIn() {
		if (mapView.zoom >= MAX_ZOOM) {
			return false;
		}
		setZoom(mapView.zoom + 1);
		return true;
	}

	/** False when already at the farthest zoom. */
	public boolean zoomOut() {
		if (mapView.zoom <= MIN_ZOOM) {
			return false;
		}
		setZoom(mapView.zoom - 1);
		return true;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		changed();
	}

	/** Jumps to the point; this stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	private void changed() {
		mapView.requestLayout();
		mapView.invalidate();
	}
}
