/*
 * Posts status-bar notifications with lights, sound and vibration that clear themselves when
 * tapped and open an activity. The three notify overloads differ only in how the target Intent is
 * built: from an activity class with title and message extras, the same with a content extra, or
 * an Intent the caller passes in. Each notification is posted under an id from a shared Random, so
 * new notifications normally appear alongside earlier ones instead of replacing them.
 */
package com.jaltenex.jiezu.passenger.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jaltenex.jiezu.passenger.util.LogUtil;

import java.util.Random;

public class NotifyUtils {

	/**
	 * Seeded with the current time and shared by all instances; nextInt can return any int,
	 * negatives included, as an id.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	private final Context context;

	private NotificationManager notificationManager;

	public NotifyUtils(Context context) {
		this.context = context;
		String ns = Context.NOTIFICATION_SERVICE;
		// The system NotificationManager is looked up once per instance.
		this.notificationManager = (NotificationManager) context.getSystemService(ns);
	}

	public void notify(String notificationMessage, String notificationTitle, int notificationIcon, Class<? extends Activity> clz) {
		LogUtil.debug("notify()...");
		LogUtil.debug("notificationTitle=" + notificationTitle);
		LogUtil.debug("notificationMessage=" + notificationMessage);

		Notification notification = new Notification();
		notification.icon = notificationIcon;
		// defaults is assigned first and then OR-ed, so it holds exactly lights, sound and
		// vibrate.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = notificationMessage;

		Intent intent = new Intent(context, clz);
		intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// PendingIntent matching ignores extras, so a timestamp action keeps an older
		// PendingIntent with stale title and message from being returned.
		intent.setAction(System.currentTimeMillis() + "");

		// FLAG_ONE_SHOT lets this PendingIntent be sent only once; the other two overloads pass 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		notification.setLatestEventInfo(context, notificationTitle, notificationMessage, pendingIntent);

		notificationManager.notify(random.nextInt(), notification);
	}

	public void notify(final String notificationMessage, final String notificationTitle, final String notificationContent,
						  final int notificationIcon, final Class<? extends Activity> clz) {

		LogUtil.debug("notify()...");
		LogUtil.debug("notificationTitle=" + notificationTitle);
		LogUtil.debug("notificationMessage=" + notificationMessage);

		Notification notification = new Notification();
		notification.icon = notificationIcon;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = notificationMessage;

		Intent intent = new Intent(context, clz);
		intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
		// This overload's only extra beyond the first is NOTIFICATION_CONTENT; the content is not
		// shown in the notification text itself.
		intent.putExtra("NOTIFICATION_CONTENT", notificationContent);
		intent.setAction(System.currentTimeMillis() + "");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// The fresh action string set above keeps this request-code-0 PendingIntent apart from
		// earlier ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		notification.setLatestEventInfo(context, notificationTitle, notificationMessage, pendingIntent);

		notificationManager.notify(random.nextInt(), notification);
	}

	public void notify(String notificationMessage, String notificationTitle, int notificationIcon, Intent intent) {
		LogUtil.debug("notify()...");
		LogUtil.debug("notificationTitle=" + notificationTitle);
		LogUtil.debug("notificationMessage=" + notificationMessage);

		Notification notification = new Notification();
		notification.icon = notificationIcon;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = notificationMessage;

		// setFlags replaces any flags the caller put on the Intent and changes it in place. No
		// action is set here, so a caller wanting a distinct PendingIntent sets one, as
		// ConnectionStateListener does.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		notification.setLatestEventInfo(context, notificationTitle, notificationMessage, pendingIntent);

		notificationManager.notify(random.nextInt(), notification);
	}

}
