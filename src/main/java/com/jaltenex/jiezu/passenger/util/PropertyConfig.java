/*
 * Wraps one private SharedPreferences file and a single editor made at construction. save and
 * clear only stage changes, and nothing is written or visible to getInt and getString until
 * commit(). For absent keys those getters return 0 or an empty string.
 */
package com.jaltenex.jiezu.passenger.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PropertyConfig {
	private SharedPreferences share = null;
	private SharedPreferences.Editor editor;

	public PropertyConfig(Context ctx, String fileName) {
		share = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = share.edit();
	}

	public void save(String key, int value) {
		editor.putInt(key, value);
	}

	public void save(String key, String value) {
		editor.putString(key, value);
	}

	public void commit() {
		editor.commit();
	}

	public int getInt(String key) {
		return share.getInt(key, 0);
	}

	public String getString(String key) {
		return share.getString(key, "");
	}

	public void clear() {
		editor.clear();
	}

}
