// Stand-in for the Baidu map SDK's Projection: a linear mapping of microdegrees to pixels around the map centre.
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * The map centre is the middle of the view; one degree is 256 * 2^zoom / 360 pixels both ways
 * (north is up), so zoom 16 gives about 46600 pixels a degree.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Writes the pixel position of the point, relative to the view's top left, into out and
	 * returns it (a new Point when out is null).
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		MapController controller = mapView.getController();
		GeoPoint centre = controller.getCenter();
		int centreLat = centre == null ? 0 : centre.getLatitudeE6();
		int centreLng = centre == null ? 0 : centre.getLongitudeE6();
		double pixelsPerE6 = 256.0 * Math.pow(2, controller.getZoom()) / 360e6;
		double dx = (point.getLongitudeE6() - (double) centreLng) * pixelsPerE6;
		// Latitude scales linearly here, while the SDK's map uses a Mercator projection.
		double dy = (point.getLatitudeE6() - (double) centreLat) * pixelsPerE6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + dx);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - dy);
		return out;
	}
}
