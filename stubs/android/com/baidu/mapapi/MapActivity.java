// Stand-in for the Baidu map SDK's MapActivity: a plain Activity that accepts the map manager.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	private BMapManager mapManager;

	/**
	 * Binds the activity to the map manager; true when there is one.
	 */
	public boolean initMapActivity(BMapManager manager) {
		mapManager = manager;
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
