package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.pid;
import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.ui.components.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Book for later (picker, bookingOrder, my bookings, cancel one) and the history (pages, detail, rate,
 * report the vehicle). Passengers of the test's own, except the seeded 13800000001, read only, for the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingsHistoryTest {
	@Before
	public void setUp() {
		AppRunner.useStandIns();
	}

	/**
	 * Booking for later: a time scrolled on the picker shows on the form, confirm returns to MapUI,
	 * which sends bookingOrder and opens my bookings listing the stand-in's order.
	 */
	@Test
	public void bookForLaterShowsInMyBookings() throws Exception {
		MapUI map = home(newPassenger());
		map.findViewById(R.id.controller).performClick();
		CallCabActivity form = AppRunner.follow(CallCabActivity.class);
		// The popular areas are filled in later, and hot1 becomes visible only then.
		AppRunner.until("popular areas", () -> form.findViewById(R.id.hot1).getVisibility() == View.VISIBLE);
		form.findViewById(R.id.hot1).performClick();
		CheckBox order = form.findViewById(R.id.call_cab_order);

		// cancel on the picker unticks the box
		order.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_datetime_cancel).performClick();
		assertFalse(order.isChecked());

		// the picker's own choice (half an hour ahead), an hour later by touch
		AppRunner.until("a fresh minute", () -> Calendar.getInstance().get(Calendar.SECOND) < 50);
		order.setChecked(true);
		Dialog picker2 = ShadowDialog.getLatestDialog();
		WheelView hour = picker2.findViewById(R.id.hour), mins = picker2.findViewById(R.id.mins);
		int initialHour = hour.getCurrentItem();
		// Dragging up by twice TEXT_SIZE plus 4 px moves the hour wheel one item on. At hour 23
		// the wheel cannot move further, hence the min.
		drag(hour, -hour.TEXT_SIZE * 2 - 4);
		assertEquals(Math.min(initialHour + 1, 23), hour.getCurrentItem());
		picker2.findViewById(R.id.btn_datetime_sure).performClick();
		assertFalse(picker2.isShowing());
		String picked = ((TextView) form.findViewById(R.id.call_cab_order_time_label)).getText().toString();
		// The label ends in " HH:mm:00" taken from the wheels; seconds are always 00.
		assertTrue(picked, picked.endsWith(String.format(" %02d:%02d:00", hour.getCurrentItem(), mins.getCurrentItem())));
		long ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(picked).getTime() - System.currentTimeMillis();
		// Parsed in the default zone, the chosen time is at least 30 minutes from now.
		assertTrue(picked, ahead >= 30 * 60000L);

		form.findViewById(R.id.confirmCallCab).performClick();
		assertTrue(form.isFinishing());
		// Robolectric does not hand the form's result back to MapUI, so it is delivered by hand.
		// MapUI then sends bookingOrder and opens my bookings.
		shadowOf(map).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
		MyBookingOrderActivity list = AppRunner.follow(MyBookingOrderActivity.class);
		ListView rows = list.findViewById(R.id.orderListView);
		AppRunner.until("the booking listed", () -> rows.getAdapter().getCount() == 1);

		JSONObject held = orders(map).getJSONObject(0);
		assertEquals(picked, held.getString("startingTime"));
		assertEquals("北京站", held.getString("destination"));
		View row = row(rows, 0);
		assertEquals(held.getString("starting"), text(row, R.id.start_position));
		assertEquals("北京站", text(row, R.id.destination));
		// The row shows the time to the minute, which is the first 16 characters, "yyyy-MM-dd
		// HH:mm".
		assertEquals(picked.substring(0, 16), text(row, R.id.starting_time_text));
		assertEquals(held.getString("distance") + "公里", text(row, R.id.total_distance));
		assertEquals("0元", text(row, R.id.tip_value));
		assertTrue(text(row, R.id.my_order_count_down).startsWith("距出发还有"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.my_order_waiting_for_accepted).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.callBtn).getVisibility());
	}

	/** My bookings: an accepted order shows its driver and asks to dial; cancel drops a row. */
	@Test
	public void acceptedShowsDriverAndCancelRemovesBooking() throws Exception {
		MapUI map = home(newPassenger());
		// Two hours ahead with seconds zeroed, well past the half-hour minimum.
		String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(System.currentTimeMillis() + 7200000L);
		book(map, later);
		String accepted = book(map, later);
		JSONObject vehicle = new JSONObject(AppRunner.stub("/stub/driver/acceptOrder?order=" + accepted));

		// On MapUI the top bar's view with id 10001 leads to SettingActivity.
		map.findViewById(R.id.top_bar).findViewById(10001).performClick();
		AppRunner.follow(SettingActivity.class).findViewById(R.id.setting_my_booking_orders).performClick();
		MyBookingOrderActivity list = AppRunner.follow(MyBookingOrderActivity.class);
		ListView rows = list.findViewById(R.id.orderListView);
		AppRunner.until("two bookings listed", () -> rows.getAdapter().getCount() == 2);
		// Row 1 is the second, accepted booking. A row without a driver keeps its countdown and
		// has no call button.
		View done = row(rows, 1);
		JSONObject driver = vehicle.getJSONObject("driver");
		assertEquals("司机：" + driver.getString("name"), text(done, R.id.my_order_driver_name_text));
		assertEquals(vehicle.getJSONObject("vehicle").getString("plateno"), text(done, R.id.my_order_plate_no_text));
		assertEquals(View.GONE, done.findViewById(R.id.my_order_count_down).getVisibility());
		done.findViewById(R.id.callBtn).performClick();
		assertEquals("确定拨打 " + driver.getString("contact") + " ?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Row 0 is the unaccepted booking; the accepted one must be the only order left.
		row(rows, 0).findViewById(R.id.cancelBookingOrder).performClick();
		AppRunner.until("the row removed", () -> rows.getAdapter().getCount() == 1);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		JSONArray left = orders(map);
		assertEquals(1, left.length());
		assertEquals(accepted, left.getJSONObject(0).getString("id"));
	}

	/**
	 * The picker at local times on a month's last day, set through the zone: its first choice is at
	 * least half an hour ahead (at hh:29 the next full hour, after 23:29 tomorrow, a real date);
	 * back to today's current hour, a turn of the minutes keeps it so and is accepted; a time under
	 * half an hour ahead is refused.
	 */
	@Test
	public void pickerKeepsHalfAnHourAhead() throws Exception {
		MapUI map = home(newPassenger());
		TimeZone zone = TimeZone.getDefault();
		try {
			// Minutes of the day: 10:05, 10:29 and 23:40. The expected first choices are each 31
			// minutes on: 10:36, 11:00 and tomorrow's 00:11.
			int[] local = { 10 * 60 + 5, 10 * 60 + 29, 23 * 60 + 40 };
			String[] first = { "0 10:36", "0 11:0", "1 0:11" };
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < local.length; i++) {
				CallCabActivity form = picker(map, local[i]);
				Dialog picker = ShadowDialog.getLatestDialog();
				WheelView day = picker.findViewById(R.id.day), hour = picker.findViewById(R.id.hour), mins = picker.findViewById(R.id.mins);
				assertEquals(first[i], day.getCurrentItem() + " " + hour.getCurrentItem() + ":" + mins.getCurrentItem());
				// Back to today, the current hour and minute 45. Only a closed dialog shows the
				// choice was accepted.
				day.setCurrentItem(0);
				hour.setCurrentItem(local[i] / 60);
				mins.setCurrentItem(45);
				picker.findViewById(R.id.btn_datetime_sure).performClick();
				assertFalse(local[i] + ": " + day.getCurrentItem() + " " + hour.getCurrentItem() + ":" + mins.getCurrentItem(), picker.isShowing());
				String label = ((TextView) form.findViewById(R.id.call_cab_order_time_label)).getText().toString();
				// SimpleDateFormat parses leniently, so a day past the month's end rolls into the
				// next month and formats differently. Equality proves the label named a real date.
				assertEquals(label, format.format(format.parse(label))); // a real date, also past the month's end
			}
			// too soon: at 10:45, 11:05 is twenty minutes ahead
			picker(map, 10 * 60 + 45);
			Dialog picker = ShadowDialog.getLatestDialog();
			((WheelView) picker.findViewById(R.id.mins)).setCurrentItem(5);
			picker.findViewById(R.id.btn_datetime_sure).performClick();
			assertEquals("您最早只能预约半小时后的订单", ShadowToast.getTextOfLatestToast());
			// A refused choice leaves the picker open.
			assertTrue(picker.isShowing());
		} finally {
			// TimeZone.setDefault is JVM-wide; restoring it keeps later tests in this JVM on the
			// real zone.
			TimeZone.setDefault(zone);
		}
	}

	/** The history: Settings -> History, the footer loads the second page, a row's detail. */
	@Test
	public void historyPagesToDetail() throws Exception {
		MapUI map = home("13800000001");
		// Page 2 is read directly: count is the total, which must span exactly two pages of 20.
		JSONObject page2 = new JSONObject(AppRunner.http("GET", M + "queryBookingHistory/1?pageSize=20&pageNo=2", token(map), null))
				.getJSONObject("responseBody").getJSONObject("data");
		int count = page2.getInt("count");
		assertTrue(count > 20 && count <= 40);
		HistoryOrders history = openHistory(map);
		ListView list = history.findViewById(R.id.list);
		TextView footer = history.findViewById(R.id.loading_more_text);
		AppRunner.until("the first page", () -> rows(list) == 20);
		assertTrue(footer.isShown());
		assertEquals("加载更多...", footer.getText().toString());
		// a load that fails (nothing listens at the server's port) leaves that page to load again
		LocationServerModel served = history.mServer;
		history.mServer = new LocationServerModel();
		history.mServer.mainServer = "127.0.0.1";
		history.mServer.mainServerPort = 1;
		((View) footer.getParent()).performClick();
		AppRunner.until("the failure toast", () -> history.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast()));
		history.mServer = served;
		((View) footer.getParent()).performClick();
		AppRunner.until("the second page", () -> rows(list) == count);
		assertEquals("没有更多内容了...", footer.getText().toString());
		// After the last page the footer is disabled, so no further load can start.
		assertFalse(((View) footer.getParent()).isEnabled());

		// Page 2 holds rows 20..count-1, so the list's last row, count-1, is its item count-21.
		// For example, with count 25 that is item 4.
		JSONObject oldest = page2.getJSONArray("lists").getJSONObject(count - 21);
		View row = row(list, count - 1);
		assertEquals(oldest.getJSONObject("driver").getString("name"), text(row, R.id.history_driver_name));
		assertEquals("(" + oldest.getJSONObject("vehicle").getString("plateno") + ")", text(row, R.id.history_driver_plate_no));
		assertEquals(oldest.getString("current_position"), text(row, R.id.history_current_position));

		row.findViewById(R.id.item_layout).performClick();
		HistoryOrderDetailActivity detail = AppRunner.follow(HistoryOrderDetailActivity.class);
		assertEquals(oldest.getJSONObject("vehicle").getString("plateno"), text(detail, R.id.plateNo));
		assertEquals(oldest.getString("destination"), text(detail, R.id.destination));
		assertEquals(oldest.getString("tip"), text(detail, R.id.tips));
		assertEquals("1".equals(oldest.getString("sharing")) ? "愿意拼车" : "不愿意拼车", text(detail, R.id.sharingIf));
		detail.findViewById(R.id.callDriver).performClick();
		assertEquals("确定拨打 " + oldest.getJSONObject("driver").getString("contact") + " ?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// back from the detail: the list starts again at the first page
		detail.onBackPressed();
		// Robolectric does not resume the history screen when the detail finishes, so onResume is
		// called by hand. It reloads from the first page.
		new Instrumentation().callActivityOnResume(history);
		AppRunner.until("the first page again", () -> rows(list) == 20);
		assertEquals("加载更多...", footer.getText().toString());
		assertTrue(((View) footer.getParent()).isEnabled());
	}

	/**
	 * A finished ride's detail: rate good is kept by the stand-in, a second rating asks first;
	 * report the vehicle from the older of two rides on different vehicles records that ride's.
	 */
	@Test
	public void rateOnceAndReportVehicle() throws Exception {
		MapUI map = home(newPassenger());
		String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(System.currentTimeMillis() + 7200000L);
		// The older ride starts at 中关村 and the newer one at 王府井.
		String older = book(map, later, "中关村", "39.9834", "116.3162"), newer = book(map, later);
		int vehicle = new JSONObject(AppRunner.stub("/stub/driver/acceptOrder?order=" + older)).getJSONObject("vehicle").getInt("id");
		// The two rides must have different vehicles, so the report below shows which ride it came
		// from.
		assertNotEquals(vehicle, new JSONObject(AppRunner.stub("/stub/driver/acceptOrder?order=" + newer)).getJSONObject("vehicle").getInt("id"));
		// Only completed rides appear in the history.
		for (String ride : new String[] { older, newer })
			AppRunner.http("PUT", M + "completeBooking/" + ride + "/" + pid(map), token(map), null);

		ListView list = openHistory(map).findViewById(R.id.list);
		AppRunner.until("the rides listed", () -> rows(list) == 2);
		// The history lists the newest first, so row 1 is the older ride.
		row(list, 1).findViewById(R.id.item_layout).performClick();
		HistoryOrderDetailActivity detail = AppRunner.follow(HistoryOrderDetailActivity.class);
		View rate = detail.findViewById(R.id.top_bar).findViewById(10001);
		rate.performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.good).performClick();
		AppRunner.until("the rating", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		// Rating good is stored as "1".
		assertEquals("1", history(map, 1).getString("rate"));

		rate.performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您已经评价过该司机，是否修改评价？", shadowOf(again).getMessage().toString());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a new dialog, not the confirmation still held as the latest.
		AppRunner.until("the rating dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != again);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reportBlackVehicle).performClick();
		AppRunner.until("the report", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray reports = new JSONObject(AppRunner.stub("/stub/state")).getJSONArray("reports");
		int mine = -1;
		// If the passenger has several reports, the last one wins.
		for (int i = 0; i < reports.length(); i++)
			if (reports.getJSONObject(i).getInt("passenger") == pid(map))
				mine = reports.getJSONObject(i).getInt("vehicle");
		assertEquals(vehicle, mine);
	}

	// ---------------------------------------------------------------------------------- helpers

	private static final String M = "/jiezu/WebServices/PassengerService/passenger/";

	private static String token(MapUI map) {
		return ((MApp) map.getApplication()).getToken().token;
	}

	/** The passenger's booked orders as the stand-in holds them. */
	private static JSONArray orders(MapUI map) throws Exception {
		return new JSONObject(AppRunner.http("GET", M + "queryPassengerOrders/" + pid(map), token(map), null))
				.getJSONObject("responseBody").getJSONArray("list");
	}

	/** A booked order from 王府井 to 西单 placed at the stand-in; returns its id. */
	private static String book(MapUI map, String time) throws Exception {
		return book(map, time, "王府井", "39.9149", "116.4108");
	}

	/** A booked order from a start to 西单 placed at the stand-in; returns its id. */
	private static String book(MapUI map, String time, String start, String lat, String lng) throws Exception {
		String reply = AppRunner.http("POST", M + "bookingOrder/" + pid(map), token(map), "{\"orderVo\":{\"starting\":\"" + start + "\","
				+ "\"startingLatitude\":\"" + lat + "\",\"startingLongitude\":\"" + lng + "\",\"destination\":\"西单\","
				+ "\"destinationLatitude\":\"39.9122\",\"destinationLongitude\":\"116.3738\",\"sharing\":\"0\","
				+ "\"tip\":\"5\",\"startingTime\":\"" + time + "\"}}");
		return new JSONObject(reply).getJSONObject("responseBody").getJSONObject("data").getString("id");
	}

	private static HistoryOrders openHistory(MapUI map) {
		map.findViewById(R.id.top_bar).findViewById(10001).performClick();
		AppRunner.follow(SettingActivity.class).findViewById(R.id.setting_history).performClick();
		return AppRunner.follow(HistoryOrders.class);
	}

	/**
	 * At a local time of day in minutes on the nearest month's last day (set through the zone), the
	 * call form with its book-for-later picker open.
	 */
	private static CallCabActivity picker(MapUI map, int local) {
		// The offset below is computed from the current UTC minute. A minute turning before the
		// form reads the time would shift the local time by one.
		AppRunner.until("a fresh minute", () -> Calendar.getInstance().get(Calendar.SECOND) < 50);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE), day = utc.get(Calendar.DAY_OF_MONTH);
		// toEnd is the number of days to this month's last day. If it is no more than today's day
		// of month, the clock moves forward toEnd days; otherwise it moves back day days, to the
		// previous month's last day. For example, on the 10th of a 30-day month it moves back 10
		// days, and on the 20th forward 10.
		int toEnd = utc.getActualMaximum(Calendar.DAY_OF_MONTH) - day, days = toEnd <= day ? toEnd : -day;
		// |days| is at most 15, so the offset stays under (15 * 1440 + 1440) * 60000 =
		// 1,382,400,000 ms, inside int.
		TimeZone.setDefault(new SimpleTimeZone((days * 1440 + local - now) * 60000, "local"));
		map.findViewById(R.id.controller).performClick();
		CallCabActivity form = AppRunner.follow(CallCabActivity.class);
		((CheckBox) form.findViewById(R.id.call_cab_order)).setChecked(true);
		return form;
	}

	/** Rows of a list, without its footer. */
	private static int rows(ListView list) {
		// The adapter's count includes the footer view.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The list's row view at a position, as the list shows it. */
	private static View row(ListView list, int position) {
		// A null convertView builds a fresh row view bound to that position.
		return list.getAdapter().getView(position, null, list);
	}

	/** The passenger's past ride at a row of the first page, newest first, as the stand-in answers it. */
	private static JSONObject history(MapUI map, int row) throws Exception {
		return new JSONObject(AppRunner.http("GET", M + "queryBookingHistory/" + pid(map) + "?pageSize=20&pageNo=1", token(map), null))
				.getJSONObject("responseBody").getJSONObject("data").getJSONArray("lists").getJSONObject(row);
	}

	/** A finger drag on a view by dy pixels. */
	private static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
	}

	/** Logs in, gives a GPS fix and waits for the token and the enabled call button. */
	private static MapUI home(String mobile) {
		MapUI map = AppRunner.login(mobile, "123456");
		AppRunner.fix(39.915, 116.404);
		// A fix alone is not enough; the token from login and an enabled call button are both
		// needed before booking.
		AppRunner.until("the call button", () -> ((MApp) map.getApplication()).getToken() != null
				&& map.findViewById(R.id.controller).isEnabled());
		return map;
	}

	/** Registers and activates a fresh passenger through the stand-in's central paths. */
	private static String newPassenger() {
		// "15" and nine digits make 11. floorMod keeps the remainder non-negative, so nanoTime
		// ...123456789 gives "15123456789".
		String mobile = String.format("15%09d", Math.floorMod(System.nanoTime(), 1_000_000_000L));
		AppRunner.register(mobile);
		return mobile;
	}
}
