/*
 * Two static checks of device state: whether an active network is available, and whether external
 * storage is mounted.
 */
package com.jaltenex.jiezu.passenger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * 应用程式状态的检查类.<br>
 *  
 * 
 */
public class StateUtil {
	/**
	 * 网络连接状态.
	 * 
	 * @param context
	 *            <code>Context</code>.
	 * @return True if available, False otherwise.
	 */
	public static boolean netAvailable(Context context) {
		boolean available = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and the method then
		// reports false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			available = info.isAvailable();
		}
		return available;
	}

	public static boolean sdcardMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so storage mounted read-only yields false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
