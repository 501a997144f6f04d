/*
 * Static helpers shared across the app. They read the short class name of the top activity, read
 * the app version name, check which package owns the current task, ask before placing a phone
 * call, and split a time difference into days, hours and minutes.
 */
package com.jaltenex.jiezu.passenger.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jaltenex.jiezu.passenger.ui.R;

/**
 * 工具类.主要在应用程序之间共享与常用方法
 */
public class Utils {
	/**
	 * 获得当前运行Activity的类名
	 * 
	 * @param context
	 * @return
	 */
	public static String getCurrentActivityName(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// getRunningTasks(1) lists the most recent task first, and its top activity is the one on
		// screen.
		ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;

		/** 拿到当前Activity名称 */
		String clsName = cn.getClassName();
		int dotIndex = clsName.lastIndexOf(".");
		// Keeps the text after the last dot, so "a.b.MapUI" becomes "MapUI". A name with no dot
		// gives lastIndexOf -1, so substring(0) returns the whole name.
		clsName = clsName.substring(dotIndex + 1, clsName.length());
		return clsName;
	}

	/**
	 * 获得应用程序的版本
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersion(Context context) {
		// Stays empty if the package lookup fails.
		String value = "";
		try {
			PackageManager manager;

			manager = context.getPackageManager();

			PackageInfo info;

			info = manager.getPackageInfo(context.getPackageName(), 0);

			value = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			LogUtil.error("Utils.getAppVersion() has an error", e);
		}
		return value;
	}

	/**
	 * Returns false when the base activity of the most recent task belongs to this app's package,
	 * and true otherwise.
	 */
	public static boolean isAppRunsOnForeground(Context context) {
		boolean flag = true;
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		ComponentName cn = mActivityManager.getRunningTasks(1).get(0).baseActivity;

		String packName = cn.getPackageName();
		String currentPackName = context.getApplicationContext()
				.getPackageName();

		if (currentPackName.equals(packName)) {
			flag = false;
		}
		return flag;

	}

	/**
	 * Shows a confirmation dialog and places the call only on the positive button. The context
	 * must be an Activity, because the click handler casts it.
	 */
	public static void makeCall(final Context context, final String number) {

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(
						context.getString(R.string.confirm_take_call) + " "
								+ number + " ?")
				.setPositiveButton(R.string.done,
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialogInterface, int i) {
								// ACTION_CALL dials directly instead of opening the dialer, using
								// a tel: URI built from the given number.
								Intent intent = new Intent(
										Intent.ACTION_CALL, Uri.parse("tel:"
												+ number));
								((Activity) context).startActivity(intent);
							}
						}).setNegativeButton(R.string.cancel,

				new DialogInterface.OnClickListener() {

					// The negative button does nothing beyond the dialog's default dismissal.
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				}).create();
		dialog.show();
	}

	/**
	 * Returns d2 minus d1 (in milliseconds) as {minutes, hours, days}, with seconds dropped. For
	 * example, 90,061,000 ms gives day 1, remainder 3,661,000, hour 1, remainder 61,000, minute 1.
	 * If d2 is earlier than d1, Java division truncates toward zero, so every part comes out zero
	 * or negative.
	 */
	public static long[] dateDiff(long d1, long d2) {
		long[] l = new long[3];

		long d = d2 - d1;
		// 天
		long day = d / (24 * 60 * 60 * 1000);
		// 小时
		long hour = (d % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));
		// 分
		long minute = ((d % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000))
				/ (60 * 1000);

		LogUtil.error(day + "天" + hour + "小时" + minute + "分");
		l[2] = day;
		l[1] = hour;
		l[0] = minute;
		return l;
	}
}
