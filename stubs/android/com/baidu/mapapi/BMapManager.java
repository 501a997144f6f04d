// Stand-in for the Baidu map SDK's BMapManager: keeps the started/destroyed state and a settings holder.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

/**
 * The map engine manager. Nothing here talks to a service: it keeps its state so the
 * activities can start, stop and destroy it, in any order and as often as they like.
 */
public class BMapManager {

	private static final String TAG = "BMapManager";

	private final Context context;
	private final LocationSettings locationSettings = new LocationSettings();
	private boolean started;
	private boolean destroyed;

	public BMapManager(Context context) {
		this.context = context;
	}

	/**
	 * The key is not checked, and the listener (always null in this app) is not called.
	 */
	public boolean init(String key, Object listener) {
		Log.d(TAG, "init");
		return true;
	}

	public boolean start() {
		if (destroyed) {
			return false;
		}
		started = true;
		return true;
	}

	public boolean stop() {
		started = false;
		return true;
	}

	/**
	 * May be called more than once on the same manager; the later calls do nothing.
	 */
	public void destroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		started = false;
		Log.d(TAG, "destroy");
	}

	public LocationSettings getLocationManager() {
		return locationSettings;
	}

	/**
	 * Holds the location notify interval; the fixes themselves come from MyLocationOverlay.
	 */
	public static class LocationSettings {
		private int notifyFirst;
		private int notifyNext;

		/**
		 * Both values are kept but never read here, unlike the SDK, where they set how often
		 * location updates are sent.
		 */
		public void setNotifyInternal(int first, int next) {
			notifyFirst = first;
			notifyNext = next;
		}
	}
}
