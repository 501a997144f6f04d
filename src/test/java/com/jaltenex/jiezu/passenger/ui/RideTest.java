/*
 * Robolectric tests that each drive one booked ride in MapUI. setUp registers a passenger, opens
 * MapUI at LAT/LNG and calls a cab with helpers from CallCabTest, so each test starts with a
 * matched ride. driver() then triggers driver-side events on the local server. The tests wait with
 * AppRunner.until for the dialogs, sounds, history rows and logged HTTP, UDP and XMPP lines that
 * those events cause.
 */
package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.pid;
import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static com.jaltenex.jiezu.passenger.ui.CallCabTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.jaltenex.jiezu.passenger.push.XMPPManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The ride: from the stand-in's match through the driver's pushes (position, on board,
 * cancel) to complete, not boarded and the rating; the recovery of a ride when MapUI is rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
	private String mobile;
	private MapUI map;

	@Before
	public void setUp() {
		AppRunner.useStandIns();
		mobile = register();
		map = start(mobile, LAT, LNG);
		call(map);
	}

	@After
	public void freeTheVehicle() {
		// An @After method runs even when the test fails, so the cancel goes out for every ride
		// that setUp opened.
		AppRunner.stub("/stub/driver/cancel?mobile=" + mobile);
	}

	private String driver(String path) {
		// The mobile is added as a first or a further query parameter: "position" becomes
		// "/stub/driver/position?mobile=…", while "position?lat=…&lng=…" gets "&mobile=…"
		// appended.
		return AppRunner.stub("/stub/driver/" + path + (path.contains("?") ? "&" : "?") + "mobile=" + mobile);
	}

	private static AlertDialog rating(MapUI map) {
		// Matching on the base context keeps a dialog of an earlier MapUI from being taken after a
		// rebuild; the good button tells the rating dialog apart from other dialogs.
		return dialog("the rating", d -> ((ContextWrapper) d.getContext()).getBaseContext() == map && d.findViewById(R.id.good) != null);
	}

	private static AlertDialog boardingQuestion(MapUI map) {
		return dialog("the boarding question", d -> ((ContextWrapper) d.getContext()).getBaseContext() == map
				&& map.getString(R.string.confirm_dialog_msg).equals(shadowOf(d).getMessage().toString()));
	}

	/**
	 * MapUI rebuilt as the system does: its state saved, the old one destroyed (its push service
	 * stop is run before the new one starts) and a new one created from the state; it recovers
	 * the ride through queryBooking.
	 */
	private static MapUI rebuild(MapUI map) {
		Bundle state = new Bundle();
		((ActivityController<?>) field(shadowOf(map), "controller")).saveInstanceState(state).pause().stop().destroy();
		AppRunner.until("the push service stopped", () -> !XMPPManager.getInstance(map).isConnected());
		// The old intent is reused, so the new activity starts with the same extras.
		MapUI fresh = Robolectric.buildActivity(MapUI.class, map.getIntent()).setup(state).get();
		AppRunner.fix(LAT, LNG);
		online(fresh);
		return fresh;
	}

	@Test
	public void rideWithPositionsIsCompletedAndRated() throws Exception {
		int pid = pid(map);
		// Both channels must carry the pid: a UDP CUSRSP report and an XMPP message ending in
		// "id":pid.
		AppRunner.until("UDP reports and chats to the driver", () -> !log("UDP", "CUSRSP," + pid + ",").isEmpty()
				&& !log("XMPP-IN", "\"id\":" + pid + "}").isEmpty());
		String far = text(map, R.id.distance);
		driver("position");
		// The first position push moves the taxi nearer; the distance text from before is
		// compared, as a number, with the current one.
		AppRunner.until("a nearer taxi", () -> Float.parseFloat(text(map, R.id.distance)) < Float.parseFloat(far));
		assertEquals(View.VISIBLE, ((View) field(map, "popView")).getVisibility());
		// A position at the passenger's own point plays the taxi-near sound and zooms the map to
		// its maximum.
		driver("position?lat=" + LAT + "&lng=" + LNG);
		AppRunner.until("the taxi-near sound", () -> played(map, R.raw.taxt_near));
		MapView mapView = map.findViewById(R.id.map_view);
		assertEquals(mapView.getMaxZoomLevel(), mapView.getZoomLevel());

		map.findViewById(R.id.completeBooking).performClick();
		rating(map).findViewById(R.id.good).performClick();
		AppRunner.until("MapUI idle", () -> idle(map));
		JSONObject b = booking(map);
		// The trailing 1 is the rating that the good button gives, and the booking's rate then
		// shows it.
		String rated = "evaluateDriver/" + b.getString("id") + "/" + b.getJSONObject("driver").getInt("id") + "/1?";
		AppRunner.until("the rating sent", () -> log("HTTP", rated).contains("\"msgCode\":200"));
		// This is checked without waiting, so completeBooking must already be logged once the
		// rating is.
		assertTrue(log("HTTP", "completeBooking/" + b.getString("id") + "/" + pid + "?").contains("\"msgCode\":200"));
		assertEquals("1", booking(map).getString("rate"));
		assertEquals(Arrays.asList(1000), history(map));
	}

	@Test
	public void notBoardedSendsS9AndKeepsTheRating() throws Exception {
		driver("onboard");
		AlertDialog question = boardingQuestion(map);
		assertTrue(played(map, R.raw.get_on_taxi));
		// The negative button answers that the passenger did not board, which leads to the failed
		// row 2000 and to unConfirmBooking.
		click(question, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(idle(map));
		assertTrue(rating(map).isShowing());
		AppRunner.until("the failed history row", () -> history(map).equals(Arrays.asList(2000)));
		assertTrue(log("HTTP", "unConfirmBooking/" + booking(map).getString("id") + "/" + pid(map) + "?").contains("\"msgCode\":200"));
		JSONObject b = booking(map);
		assertEquals(3, b.getInt("status"));
		// the ride is closed (completeBooking 4000), the rating still goes out
		rating(map).findViewById(R.id.good).performClick();
		String rated = "evaluateDriver/" + b.getString("id") + "/" + b.getJSONObject("driver").getInt("id") + "/1?";
		AppRunner.until("the rating sent", () -> log("HTTP", rated).contains("\"msgCode\":200"));
		assertEquals("1", booking(map).getString("rate"));
	}

	@Test
	public void driverCancelResetsMapUIAndOffersTheRating() {
		driver("cancel?cause=车坏了");
		AppRunner.until("MapUI idle", () -> idle(map));
		AlertDialog rating = rating(map);
		assertTrue(((TextView) rating.findViewById(R.id.message)).getText().toString().contains("车坏了"));
		assertTrue(played(map, R.raw.cancel_order));
		assertEquals(Arrays.asList(2000), history(map));
		// "Did not get on" cancels through cancelBooking, which finds the ride already closed (3003).
		rating.findViewById(R.id.do_not_get_on).performClick();
		AppRunner.until("cancelBooking", () -> log("HTTP", "/cancelBooking/" + pid(map) + "?").contains("\"msgCode\":3003"));
		assertTrue(idle(map));
	}

	@Test
	public void rebuiltMapUIRecoversTheAcceptedAndTheOnBoardRide() throws Exception {
		// The driver name is read before the rebuild and compared with what the recovered MapUI
		// shows.
		String driverName = text(map, R.id.distance_driver_name);
		MapUI fresh = rebuild(map);
		AppRunner.until("the recovered driver", () -> accepted(fresh) && driverName.equals(text(fresh, R.id.distance_driver_name)));
		driver("onboard");
		// Waiting for the question makes the second rebuild happen with the passenger on board,
		// and the rebuilt MapUI must ask again.
		boardingQuestion(fresh);
		MapUI again = rebuild(fresh);
		click(boardingQuestion(again), DialogInterface.BUTTON_POSITIVE);
		AppRunner.until("the completed history row", () -> history(again).equals(Arrays.asList(1000)));
		assertTrue(idle(again));
		assertTrue(booking(again).getBoolean("finished"));
		assertFalse(booking(again).getBoolean("open"));
	}
}
