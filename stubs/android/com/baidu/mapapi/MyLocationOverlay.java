// Stand-in for the Baidu map SDK's MyLocationOverlay: takes fixes from Android's GPS provider and draws a dot there.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes come from LocationManager.GPS_PROVIDER (in a Robolectric run, set them through
 * ShadowLocationManager). enableMyLocation registers for updates on the main looper and takes
 * the provider's last known location at once. Every fix goes through onLocationChanged. The
 * runnables given to runOnFirstFix each run once, as soon as a fix exists, posted to the main
 * thread: the app's runnable touches views, and waits for getLastFix(), which by then is set.
 */
public class MyLocationOverlay extends Overlay {

	private static final String TAG = "MyLocationOverlay";

	private final Context context;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile Location lastFix;
	private volatile boolean enabled;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			MyLocationOverlay.this.onLocationChanged(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	/**
	 * Takes a new fix: it becomes getLastFix(), and the first one starts the waiting
	 * runOnFirstFix runnables.
	 */
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		lastFix = location;
		List<Runnable> toRun;
		synchronized (firstFixRunnables) {
			toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : toRun) {
			mainHandler.post(runnable);
		}
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	/**
	 * Posts the runnable to the main thread now if there is a fix (and returns true), else as
	 * soon as the first fix comes.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (firstFixRunnables) {
			if (lastFix == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		mainHandler.post(runnable);
		return true;
	}

	public boolean enableMyLocation() {
		LocationManager manager = getLocationManager();
		if (manager == null) {
			return false;
		}
		try {
			if (!enabled) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener,
						Looper.getMainLooper());
				enabled = true;
			}
			Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null) {
				onLocationChanged(last);
			}
		} catch (RuntimeException e) {
			// SecurityException without the location permission, IllegalArgumentException
			// when the provider is unknown
			Log.w(TAG, "enableMyLocation: " + e);
		}
		return enabled;
	}

	public void disableMyLocation() {
		if (!enabled) {
			return;
		}
		enabled = false;
		LocationManager manager = getLocationManager();
		if (manager != null) {
			manager.removeUpdates(listener);
		}
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public Location getLastFix() {
		return lastFix;
	}

	/**
	 * The last fix as a GeoPoint (degrees times 1E6, truncated), or null before the first fix.
	 */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		// The GPS degrees are used unconverted, while the SDK reports positions in its own offset
		// coordinate system.
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		GeoPoint point = getMyLocation();
		if (point == null) {
			return;
		}
		Point pixel = mapView.getProjection().toPixels(point, null);
		canvas.drawCircle(pixel.x, pixel.y, 8f, paint);
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
