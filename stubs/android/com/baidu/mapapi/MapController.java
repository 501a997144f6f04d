// Stand-in for the Baidu map SDK's MapController: keeps the map's centre and zoom level.
package com.baidu.mapapi;

/**
 * Zoom stays between 3 and MapView.getMaxZoomLevel(). Changes move at once (no animation)
 * and may come from any thread: the view is laid out and redrawn on the main thread.
 */
public class MapController {

	static final int MIN_ZOOM = 3;

	private final MapView mapView;
	private volatile GeoPoint center;
	private volatile int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int level) {
		int max = mapView.getMaxZoomLevel();
		if (level < MIN_ZOOM) {
			level = MIN_ZOOM;
		} else if (level > max) {
			level = max;
		}
		zoom = level;
		mapView.refresh();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		if (point == null) {
			return;
		}
		center = point;
		mapView.refresh();
	}

	public boolean zoomIn() {
		int before = zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = zoom;
		return setZoom(before - 1) != before;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
