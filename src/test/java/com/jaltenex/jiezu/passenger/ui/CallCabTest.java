package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.pid;
import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenex.commons.ApiCall;
import com.jaltenex.jiezu.passenger.task.LabelCountdownTask.DialogCounterTaskCallback;
import com.jaltenex.jiezu.passenger.util.DatabaseAdapter;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Call a cab now: the form, place search, dispatch by the stand-in, the matched driver,
 * no vehicle in reach, the countdown's end and cancelling. Each test uses a passenger of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCabTest {
	static final double LAT = 39.915, LNG = 116.404;
	private String mobile;

	@Before
	public void setUp() {
		AppRunner.useStandIns();
		mobile = register();
	}

	@After
	public void freeTheVehicle() {
		AppRunner.stub("/stub/driver/cancel?mobile=" + mobile);
	}

	// ------------------------------------------------------------------ steps shared with RideTest

	/** A fresh active passenger, registered and activated through the central paths. */
	static String register() {
		// 11 digits: "137" and the microseconds mod 10^8, zero-padded; e.g. 123456789012 µs gives
		// 56789012, so "13756789012".
		String mobile = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
		AppRunner.register(mobile);
		return mobile;
	}

	/** Logs in, fixes the position and waits for the push login and queryBooking; MapUI is the task's top. */
	static MapUI start(String mobile, double lat, double lng) {
		// MapUI is set as the top activity of the only running task before login, so anything in
		// the app that asks for the running tasks sees MapUI in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MapUI.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		MapUI map = AppRunner.login(mobile, "123456");
		AppRunner.fix(lat, lng);
		online(map);
		return map;
	}

	static void online(MapUI map) {
		// Both are required: the "(在线)" label and an enabled call button.
		AppRunner.until("MapUI online", () -> AppRunner.screen(map).contains("(在线)") && map.findViewById(R.id.controller).isEnabled());
	}

	/** The call button opens the form, which shows the popular areas. */
	static CallCabActivity form(MapUI map) {
		map.findViewById(R.id.controller).performClick();
		CallCabActivity form = AppRunner.follow(CallCabActivity.class);
		AppRunner.until("popular areas", () -> form.findViewById(R.id.hot1).getVisibility() == View.VISIBLE);
		return form;
	}

	/** Types a keyword and picks the first place the place search suggests. */
	static void pick(AutoCompleteTextView box, String keyword) {
		box.setText(keyword);
		// Waits for a shown popup with at least one entry; selecting row 0 and completing then
		// takes the first suggestion.
		AppRunner.until("suggestions for " + keyword, () -> box.isPopupShowing() && box.getAdapter().getCount() > 0);
		box.setListSelection(0);
		box.performCompletion();
	}

	/** The form's confirm; the form's result goes back to MapUI, which sends callVehicle. */
	static void confirm(MapUI map, CallCabActivity form) {
		// The form may already be finishing, for example after the tip question's positive button,
		// so it is not clicked twice.
		if (!form.isFinishing())
			form.findViewById(R.id.confirmCallCab).performClick();
		assertTrue(form.isFinishing());
		// Robolectric does not deliver activity results by itself; this passes the form's result
		// to MapUI.
		shadowOf(map).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	/** Calls a cab to the first popular area; MapUI waits for a match. */
	static void send(MapUI map) {
		CallCabActivity form = form(map);
		form.findViewById(R.id.hot1).performClick();
		confirm(map, form);
		AppRunner.until("matching", () -> text(map, R.id.controller).equals(map.getString(R.string.cancel_call_cab)));
	}

	static void call(MapUI map) {
		send(map);
		AppRunner.until("a matched driver", () -> accepted(map));
	}

	static boolean accepted(MapUI map) {
		return map.findViewById(R.id.completeBooking).getVisibility() == View.VISIBLE;
	}

	static boolean idle(MapUI map) {
		Button b = map.findViewById(R.id.controller);
		// Idle means all three: the button is visible, it shows the call label, and no accepted
		// booking panel is shown.
		return b.getVisibility() == View.VISIBLE && b.getText().equals(map.getString(R.string.wanna_call_taxi))
				&& map.findViewById(R.id.completeBooking).getVisibility() == View.GONE;
	}

	/** The stand-in's log lines of one kind that hold the text. */
	static String log(String kind, String text) {
		// Empty when no line matches, which is what the tests' isEmpty checks rely on.
		return Arrays.stream(AppRunner.stub("/stub/log?kind=" + kind).split("\n")).filter(l -> l.contains(text))
				.collect(Collectors.joining("\n"));
	}

	/** The passenger's latest booking in the stand-in's state. */
	static JSONObject booking(MapUI map) throws Exception {
		JSONArray all = new JSONObject(AppRunner.stub("/stub/state")).getJSONArray("bookings");
		// The last matching entry wins; null when the passenger has no booking.
		JSONObject last = null;
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("passenger") == pid(map))
				last = all.getJSONObject(i);
		return last;
	}

	/** The flags of the passenger's rows in the app's history table (1000 done, 2000 failed). */
	static List<Integer> history(MapUI map) {
		List<Integer> flags = new ArrayList<Integer>();
		// Opening the adapter creates the orders table, so the query below does not fail on an
		// empty database.
		DatabaseAdapter app = new DatabaseAdapter(map); // makes the table, as the app's first row would
		app.open();
		app.close();
		try (SQLiteDatabase db = map.openOrCreateDatabase("HISTORYORDERS.db", 0, null);
				Cursor c = db.rawQuery("select flag from orders where passenger_id = ?", new String[] { String.valueOf(pid(map)) })) {
			while (c.moveToNext())
				flags.add(c.getInt(0));
		}
		return flags;
	}

	static boolean played(MapUI map, int sound) {
		return shadowOf((SoundPool) field(map, "mSoundPool")).wasResourcePlayed(sound);
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test instead of being skipped.
			throw new AssertionError(e);
		}
	}

	private static boolean sleep() throws InterruptedException {
		Thread.sleep(50);
		return true;
	}

	/** A dialog button; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the click's handler before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog(String what, Predicate<AlertDialog> which) {
		// The latest dialog may still be an earlier one; the predicate waits for the right one.
		AppRunner.until(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && which.test(ShadowAlertDialog.getLatestAlertDialog()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The controller in the accepted state asks for a reason and cancels (or reports). */
	static void cancelWithReason(MapUI map, int reason) {
		assertEquals(View.VISIBLE, map.findViewById(R.id.controller).getVisibility());
		map.findViewById(R.id.controller).performClick();
		click(dialog("the cancel question", d -> map.getString(R.string.cancel_msg).equals(shadowOf(d).getMessage().toString())),
				DialogInterface.BUTTON_POSITIVE);
		AlertDialog reasons = dialog("the reasons", d -> d.getListView() != null);
		// The list position and the id are both the reason's index.
		reasons.getListView().performItemClick(null, reason, reason);
		click(reasons, DialogInterface.BUTTON_POSITIVE);
	}

	// ------------------------------------------------------------------------------------ tests

	@Test
	public void callToASearchedPlaceIsMatchedAndCancelledWithAReason() throws Exception {
		MapUI map = start(mobile, LAT, LNG);
		CallCabActivity form = form(map);
		assertEquals("北京站|王府井|西单", ((TextView) form.findViewById(R.id.hot1)).getText() + "|"
				+ ((TextView) form.findViewById(R.id.hot2)).getText() + "|" + ((TextView) form.findViewById(R.id.hot3)).getText());
		// An empty destination, then an empty start, shows its message and the form stays.
		form.findViewById(R.id.confirmCallCab).performClick();
		AppRunner.until("the destination message", () -> "必须填写终点".equals(ShadowToast.getTextOfLatestToast()));
		AutoCompleteTextView startBox = form.findViewById(R.id.startPoint), endBox = form.findViewById(R.id.endPoint);
		startBox.setText("");
		form.findViewById(R.id.confirmCallCab).performClick();
		AppRunner.until("the start message", () -> "必须填写起点".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		// Start and destination from the place search; tip by its step, no sharing, a comment.
		pick(startBox, "北京站");
		pick(endBox, "天安");
		assertEquals("天安门广场", endBox.getText().toString());
		// More digits than an int holds: the step caps the tip at 500.
		EditText tips = form.findViewById(R.id.tips);
		// 12345678901 is larger than Integer.MAX_VALUE (2147483647), yet one step gives 500, not a
		// failure.
		tips.setText("12345678901");
		form.findViewById(R.id.increaseButton).performClick();
		assertEquals("500", tips.getText().toString());
		tips.setText("");
		form.findViewById(R.id.increaseButton).performClick();
		form.findViewById(R.id.increaseButton).performClick();
		// From an empty box, two increases and one decrease leave 5.
		form.findViewById(R.id.decreaseButton).performClick();
		assertEquals("5", ((EditText) form.findViewById(R.id.tips)).getText().toString());
		((CheckBox) form.findViewById(R.id.call_cab_sharing)).setChecked(false);
		((EditText) form.findViewById(R.id.commentEditText)).setText("东口");
		form.findViewById(R.id.confirmCallCab).performClick();
		// The tip question comes up on confirm; its positive button finishes the form, so
		// confirm() below does not click again.
		click(dialog("the tip question", d -> true), DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.getSharedPreferences("DESTINATION_HISTORY", 0).getString("Start_History", "").contains("北京站"));
		confirm(map, form);

		AppRunner.until("a matched driver", () -> accepted(map));
		JSONObject b = booking(map);
		// The unchecked sharing box is stored as "0".
		assertEquals("北京站|天安门广场|5|0", b.getString("current_position") + "|" + b.getString("destination") + "|"
				+ b.getString("tip") + "|" + b.getString("sharing"));
		assertEquals(b.getJSONObject("driver").getString("name"), text(map, R.id.distance_driver_name));
		assertEquals(b.getJSONObject("vehicle").getString("plateno"), text(map, R.id.distance_driver_plate_no));
		assertEquals(b.getJSONObject("driver").getString("name"), text(map, R.id.driverName));
		ImageView photo = map.findViewById(R.id.driverPhoto);
		// The loader hands the request on 10 ms later, so the test lets the device's clock run.
		AppRunner.until("the driver's photo", () -> {
			// Each poll moves the device clock 20 ms, past the loader's 10 ms hand-off.
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96;
		});
		// The loader's URL keeps a query and its escapes as they are.
		String url = AppRunner.SERVER + "/driverPhotos/1_photo.png?v=2&w=%41";
		// "&" and "%41" must come back unchanged, not decoded to "A".
		assertEquals(url, ApiCall.createHttpURLConnectionPost(new URL(url)).getURL().toString());
		assertTrue(played(map, R.raw.accept_order));
		AppRunner.until("UDP reports", () -> !log("UDP", "CUSRSP," + pid(map) + ",").isEmpty());

		cancelWithReason(map, 1);
		AppRunner.until("MapUI idle", () -> idle(map));
		assertTrue(log("HTTP", "attempCancelBooking/" + pid(map) + "?").contains("\"msgCode\":200"));
		// Reason 1 is stored as this cause text.
		assertEquals("司机要求取消", booking(map).getString("cause"));
		// One row, flagged 2000: the cancelled ride counts as failed.
		assertEquals(Arrays.asList(2000), history(map));
	}

	@Test
	public void reportReasonReportsTheVehicleOfAGeocodedCall() throws Exception {
		MapUI map = start(mobile, LAT, LNG);
		CallCabActivity form = form(map);
		// A destination typed but not picked has no coordinates: MapUI asks the geocoder.
		((EditText) form.findViewById(R.id.endPoint)).setText("西单");
		confirm(map, form);
		AppRunner.until("a matched driver", () -> accepted(map));
		assertFalse(log("HTTP", "/geocoder?address=西单").isEmpty());

		// Reason 3 reports the vehicle rather than only cancelling.
		cancelWithReason(map, 3);
		AppRunner.until("MapUI idle", () -> idle(map));
		assertFalse(log("REPORT", "passenger " + pid(map) + " reported vehicle " + booking(map).getJSONObject("vehicle").getInt("id")).isEmpty());
		assertEquals(Arrays.asList(2000), history(map));
	}

	@Test
	public void noVehicleInReachResetsAndTheThirdTimeOffersTheCallCentres() {
		MapUI map = start(mobile, 39.75, 116.05);
		for (int i = 1; i <= 3; i++) {
			// Counting first makes sure the message waited for below is a new toast, not the
			// previous round's.
			int toasts = ShadowToast.shownToastCount();
			CallCabActivity form = form(map);
			if (i == 1) {
				form.findViewById(R.id.hot2).performClick();
			} else {
				// The form keeps the last call, and its boxes list the start and destination history.
				AutoCompleteTextView startBox = form.findViewById(R.id.startPoint), endBox = form.findViewById(R.id.endPoint);
				startBox.performClick();
				// The start history lists the current start first.
				assertEquals(startBox.getText().toString(), startBox.getAdapter().getItem(0).toString());
				endBox.performClick();
				assertEquals("王府井", endBox.getAdapter().getItem(0).toString());
			}
			confirm(map, form);
			// Leaving idle first keeps the reset wait from passing on the state before the call.
			AppRunner.until("matching", () -> !idle(map));
			AppRunner.until("MapUI reset", () -> idle(map));
			// On the third time the call-centre list is shown instead of the toast.
			if (i < 3)
				AppRunner.until("the no-vehicle message", () -> ShadowToast.shownToastCount() > toasts
						&& map.getString(R.string.booking_timeout).equals(ShadowToast.getTextOfLatestToast()));
		}
		AppRunner.until("the call-centre list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.phoneListView) != null);
		Dialog centres = ShadowDialog.getLatestDialog();
		assertEquals(2, ((ListView) centres.findViewById(R.id.phoneListView)).getAdapter().getCount());
	}

	@Test
	public void countdownEndAndCancelWhileMatchingAskTheServer() throws Exception {
		MapUI map = start(mobile, LAT, LNG);
		// Taken by reflection so the test can end the countdown at once.
		DialogCounterTaskCallback countdownEnd = (DialogCounterTaskCallback) field(map, "myCountDownTaskCallback");
		// The countdown ends before the stand-in dispatches: attempCancelBooking cancels the booking, MapUI goes idle.
		send(map);
		countdownEnd.countdownFinished();
		AppRunner.until("MapUI idle", () -> idle(map));
		// 5 is the status after attempCancelBooking cancels.
		assertEquals(5, booking(map).getInt("status"));
		// It ends after the stand-in matched: attempCancelBooking answers 6002 and the booking keeps its driver.
		send(map);
		for (long end = System.currentTimeMillis() + 10000; booking(map).getInt("status") != 1;)
			assertTrue("the stand-in's match", System.currentTimeMillis() < end && sleep());
		countdownEnd.countdownFinished();
		AppRunner.until("the answer 6002", () -> log("HTTP", "attempCancelBooking/" + pid(map) + "?").contains("6002"));
		AppRunner.until("a matched driver", () -> accepted(map));
		assertEquals(booking(map).getJSONObject("driver").getString("name"), text(map, R.id.distance_driver_name));
		cancelWithReason(map, 0);
		AppRunner.until("MapUI idle", () -> idle(map));
		// The cancel button while matching: attempCancelBooking, idle, and the call button locked for a while.
		send(map);
		map.findViewById(R.id.controller).performClick();
		// The text only has to begin with the call label; idle() would need it to match exactly.
		AppRunner.until("MapUI idle", () -> text(map, R.id.controller).startsWith(map.getString(R.string.wanna_call_taxi)));
		assertFalse(map.findViewById(R.id.controller).isEnabled());
		assertEquals(5, booking(map).getInt("status"));
	}
}
