/*
 * Drives MapUI after login and a location fix, with the stub server behind every call. The fix
 * leads to the stored location server, a token, queryBooking and an overlay of nearby taxis, which
 * is checked against the vehicle positions in the stub's state. The tests also cover the zoom and
 * locate buttons, opening MapUI with no passenger or for a taxi, an unserved sector (5003), a
 * token that has expired (10000), and the call-centre list after three no-vehicle pushes. setUp
 * registers a new passenger for each test, and the get helper reads private fields by reflection.
 */
package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.jaltenex.jiezu.passenger.map.NearbyVehicleOverlay;
import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.util.ServerDatabaseAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Map home (MapUI): location fix -> location server -> token -> booking -> nearby taxis, map buttons, 5003, 10000, call centres. */
@RunWith(RobolectricTestRunner.class)
public class MapHomeTest {
	/**
	 * Path prefix of the passenger web service, shared by the log checks and by the direct HTTP
	 * calls.
	 */
	private static final String S = "/jiezu/WebServices/PassengerService/passenger/";
	private String mobile, pid;

	@Before
	public void setUp() {
		AppRunner.useStandIns();
		// nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
		// the mobile is always 11 digits starting with 139.
		mobile = "139" + (10000000 + new Random().nextInt(89999999));
		// register returns the passenger id that the URLs and log patterns below are built from.
		pid = AppRunner.register(mobile);
	}
	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Logs in and fixes the position, then returns once MapUI's nearby-vehicle overlay has been
	 * added to its map view.
	 */
	private MapUI mapWithTaxis(double lat, double lng) {
		MapUI map = AppRunner.login(mobile, "123456");
		AppRunner.fix(lat, lng);
		MapView mapView = get(map, MapUI.class, "mapView");
		NearbyVehicleOverlay taxis = get(map, MapUI.class, "nearbyVehicleOverlay");
		AppRunner.until("the nearby taxis", () -> mapView.getOverlays().contains(taxis));
		return map;
	}


	@Test
	public void fixShowsTheNearbyTaxisAndTheButtonsMoveTheMap() throws Exception {
		MapUI map = mapWithTaxis(39.915, 116.404);
		MApp app = (MApp) map.getApplication();
		ServerDatabaseAdapter db = new ServerDatabaseAdapter(map);
		db.open();
		LocationServerModel server = db.getServerInfo();
		db.close();
		// The location server reply is kept in the server database, and the stub's reply names a
		// local XMPP server on port 5222.
		assertEquals("127.0.0.1:5222", server.xmppServer + ":" + server.xmppServerPort);
		assertTrue(app.getToken().token.length() > 0);
		assertTrue(AppRunner.stub("/stub/log?kind=HTTP").contains("GET " + S + "queryBooking/" + pid));
		// Polls until mStartAddress is no longer the empty string, that is, until an address has
		// been set for the fix.
		AppRunner.until("the start address", () -> !"".equals(get(map, MapUI.class, "mStartAddress")));

		// each taxi drawn is a vehicle of the stand-in within 5 km of the fix, with the car marker
		NearbyVehicleOverlay taxis = get(map, MapUI.class, "nearbyVehicleOverlay");
		List<OverlayItem> items = get(taxis, NearbyVehicleOverlay.class, "items");
		assertTrue(items.size() > 0);
		String state = AppRunner.stub("/stub/state");
		for (OverlayItem item : items) {
			GeoPoint p = item.getPoint();
			// Scans each lat/lng pair in the state JSON. The pattern needs the two keys next to
			// each other and values without a sign.
			Matcher m = Pattern.compile("\"lat\":([\\d.]+),\"lng\":([\\d.]+)").matcher(state);
			boolean found = false;
			while (m.find() && !found)
				found = (int) (Double.parseDouble(m.group(1)) * 1E6) == p.getLatitudeE6()
						&& (int) (Double.parseDouble(m.group(2)) * 1E6) == p.getLongitudeE6();
			assertTrue("vehicle at " + p.getLatitudeE6() + "," + p.getLongitudeE6(), found);
			// Flat distance in km, at 111 km per degree of latitude and 85 km per degree of
			// longitude near 39.9°N, with 0.1 km of slack over the 5 km reach. For example, 0.03°
			// north and 0.03° east gives hypot(3.33, 2.55) ≈ 4.19.
			assertTrue(Math.hypot((p.getLatitudeE6() / 1E6 - 39.915) * 111, (p.getLongitudeE6() / 1E6 - 116.404) * 85) < 5.1);
			assertTrue(get(item, OverlayItem.class, "marker") != null);
		}

		MapView mapView = get(map, MapUI.class, "mapView");
		map.findViewById(R.id.zoom_in).performClick();
		// The checks imply a start at zoom 16: one zoom-in gives 17, then two zoom-outs give 15.
		assertEquals(17, mapView.getZoomLevel());
		map.findViewById(R.id.zoom_out).performClick();
		map.findViewById(R.id.zoom_out).performClick();
		assertEquals(15, mapView.getZoomLevel());
		AppRunner.fix(39.9087, 116.4352);
		AppRunner.until("the second fix", () -> true);
		// getCenter is looked up on the controller's runtime class and made accessible before it
		// is invoked.
		Method center = mapView.getController().getClass().getDeclaredMethod("getCenter");
		center.setAccessible(true);
		// The second fix does not move the map, so the center is still the first fix, 39.915° or
		// 39915000.
		assertEquals(39915000, ((GeoPoint) center.invoke(mapView.getController())).getLatitudeE6());
		// The location button recenters the map on the latest fix, 39.9087, 116.4352, in
		// microdegrees.
		map.findViewById(R.id.location).performClick();
		GeoPoint c = (GeoPoint) center.invoke(mapView.getController());
		assertEquals(39908700, c.getLatitudeE6());
		assertEquals(116435200, c.getLongitudeE6());
	}

	/** Opened with no passenger it closes back to Login; opened for a taxi it is in the accepted state. */
	@Test
	public void mapOpenedWithoutAPassengerOrForATaxi() {
		// setup runs the full create-start-resume cycle with no passenger logged in, and follow
		// then expects Login.
		Robolectric.buildActivity(MapUI.class).setup().destroy();
		AppRunner.follow(Login.class);
		MapUI map = AppRunner.login(mobile, "123456");
		// TAXI_ID 101 opens MapUI for that taxi; the check reads passenger status 2, the accepted
		// state.
		AppRunner.launch(MapUI.class, new Intent(map, MapUI.class).putExtra("TAXI_ID", 101));
		assertEquals(2, ((MApp) map.getApplication()).getPassengerStatus());
	}

	@Test
	public void unservedSectorShows5003() {
		MapUI map = AppRunner.login(mobile, "123456");
		// These coordinates lie outside every sector the stub serves, so the answer carries 5003.
		AppRunner.fix(31.23, 121.47);
		String expected = map.getString(R.string.error_code_5003);
		AppRunner.until("the 5003 text", () -> expected.equals(text(map, R.id.display_info)));
		// With 5003 there is no token and the call button stays disabled.
		assertNull(((MApp) map.getApplication()).getToken());
		assertFalse(map.findViewById(R.id.controller).isEnabled());
	}

	@Test
	public void expiredTokenGoesBackToLogin() {
		MapUI map = mapWithTaxis(39.915, 116.404);
		AppRunner.until("the push login", () -> AppRunner.screen(map).contains("(在线)"));
		// the passenger logs in elsewhere: refreshtoken issues a new token and the app's one expires
		try {
			// refreshtoken takes the credentials as request headers, not as a body, and its reply
			// must hold a token field.
			HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.SERVER + S + "refreshtoken/" + pid).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("username", mobile);
			c.setRequestProperty("password", "123456");
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"token\""));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		map.findViewById(R.id.controller).performClick();
		// Instead of filling the form, the test takes the pending form intent and returns a result
		// of its own, with names and coordinates as strings, so MapUI sends callVehicle with the
		// old token.
		Intent form = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(CallCabActivity.class.getName(), form.getComponent().getClassName());
		Intent data = new Intent().putExtra("Current", "王府井").putExtra("Destination", "西单")
				.putExtra("StartLat", "39.9149").putExtra("StartLng", "116.4108")
				.putExtra("DestinationLat", "39.9122").putExtra("DestinationLng", "116.3738");
		shadowOf(map).receiveResult(form, Activity.RESULT_OK, data);
		AppRunner.follow(Login.class);
		// MapUI answers 10000 with the authorization-overdue toast, finishes itself and opens
		// Login.
		assertEquals(map.getString(R.string.authorized_overdue), ShadowToast.getTextOfLatestToast());
		assertTrue(map.isFinishing());
		// (?s) lets .* run across log lines. \S* skips the query string, and msgCode 10000 must
		// sit inside responseBody of a 200 reply.
		assertTrue(AppRunner.stub("/stub/log?kind=HTTP").matches("(?s).*callVehicle/" + pid + "\\?\\S* -> 200 \\{\"responseBody\":\\{\"msgCode\":10000.*"));
	}

	@Test
	public void callCentreListOpensAfterTheThirdNoVehiclePushAndCallsTheOnePicked() {
		MapUI map = mapWithTaxis(39.915, 116.404);
		AppRunner.until("the push login", () -> AppRunner.screen(map).contains("(在线)"));
		// Read once the push login is up, then used for all three direct calls.
		String token = ((MApp) map.getApplication()).getToken().token;
		// calls in a served sector with no taxi within reach: the stand-in pushes NO_AVAILABLE_VEHICLE
		for (int i = 1; i <= 3; i++) {
			// Cleared each round so that a toast from an earlier round cannot satisfy this round's
			// wait.
			ShadowToast.reset();
			assertTrue(AppRunner.http("POST", S + "callVehicle/" + pid, token,
					"{\"bookingForPassengerVo\":{\"booklatitude\":\"39.75\",\"booklongitude\":\"116.10\"}}").contains("\"msgCode\":200"));
			// The third call shows no toast wait; the call-centre dialog is expected instead.
			if (i < 3)
				AppRunner.until("the no-vehicle toast", () -> map.getString(R.string.booking_timeout).equals(ShadowToast.getTextOfLatestToast()));
		}
		AppRunner.until("the call-centre list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog list = ShadowDialog.getLatestDialog();
		ListView centres = list.findViewById(R.id.phoneListView);
		assertEquals(3, centres.getAdapter().getCount()); // wx4 and wx4g centres of data.txt
		// Picking the second centre first asks for confirmation, with that centre's number in the
		// message.
		shadowOf(centres).performItemClick(1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("010-68880002"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] call = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so the one-element array keeps
		// the intent the lambda took.
		AppRunner.until("the call", () -> (call[0] = shadowOf(map).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CALL, call[0].getAction());
		assertEquals("tel:010-68880002", call[0].getDataString());
	}
}
