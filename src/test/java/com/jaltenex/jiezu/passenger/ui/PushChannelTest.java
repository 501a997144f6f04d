/*
 * Exercises the app's push channel against a local XMPP server after login. setUp registers a
 * passenger, logs in, puts MapUI in front, waits for queryBooking and the online title, then runs
 * the pending service starts and waits for XMPPManager's worker to finish them. The tests send
 * callVehicle directly to see pushes handled by MapUI or turned into notifications. They log a
 * second connection into the passenger's account to send a ping or to cause a resource conflict,
 * and close the socket under the connection to force a new login. They also check that another
 * monitor start keeps a sleeping monitor thread.
 */
package com.jaltenex.jiezu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.jaltenex.jiezu.passenger.push.Ping;
import com.jaltenex.jiezu.passenger.push.XMPPManager;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push channel: PushService/XMPPManager log in to prosody; pushes, ping, reconnect, conflict. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
	private String pid;
	private MapUI map;

	@Before
	public void setUp() throws Exception {
		AppRunner.useStandIns();
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		pid = AppRunner.register(mobile);
		map = AppRunner.login(mobile, "123456");
		inFront(MapUI.class);
		AppRunner.fix(39.915, 116.404);
		AppRunner.until("queryBooking, sent once refreshtoken has started the push service", () -> AppRunner.stub("/stub/log?kind=HTTP").contains("queryBooking/" + pid + "?"));
		AppRunner.until("the push login", () -> AppRunner.screen(map).contains("(在线)"));
		// both start commands (on resume, after refreshtoken) have run on the manager's single thread
		AppRunner.runServices();
		// An empty task whose future is awaited for at most 10 s acts as a barrier: every task
		// queued before it has run.
		XMPPManager.getInstance(map).submitTask(() -> { }).get(10, TimeUnit.SECONDS);
	}
	/** The system's task list: this app's task with the given activity on top. */
	private void inFront(Class<?> top) {
		// The shadow ActivityManager's task list is what the app reads, and topActivity decides
		// whether a push reaches MapUI or becomes a notification, as the first test shows.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(map, MapUI.class);
		task.topActivity = new ComponentName(map, top);
		shadowOf((ActivityManager) map.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** callVehicle through the stand-in with the app's token; the stand-in's dispatch pushes the outcome. */
	private void callVehicle(String lat, String lng) {
		// Sent with the app's current token so the stub accepts it for this passenger. The outcome
		// arrives only as a push.
		String token = ((MApp) map.getApplication()).getToken().token;
		assertTrue(AppRunner.http("POST", "/jiezu/WebServices/PassengerService/passenger/callVehicle/" + pid, token,
				"{\"bookingForPassengerVo\":{\"booklatitude\":\"" + lat + "\",\"booklongitude\":\"" + lng + "\"}}").contains("\"msgCode\":200"));
	}

	private XMPPConnection otherLogin(String resource) throws Exception {
		XMPPConnection app = XMPPManager.getInstance(map).getConnection();
		// A second connection to the same host and port as the app's, logged in as passenger_<pid>
		// with pid as password. The resource decides between a separate session and a clash with
		// the app's.
		XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(app.getHost(), app.getPort()));
		other.connect();
		other.login("passenger_" + pid, pid, resource);
		return other;
	}

	@Test
	public void pushReachesMapUIsHandlerOrANotificationWhenMapUIIsNotInFront() {
		callVehicle("39.75", "116.10"); // a served sector with no taxi within reach
		AppRunner.until("the no-vehicle push handled by MapUI", () -> map.getString(R.string.booking_timeout).equals(ShadowToast.getTextOfLatestToast()));

		NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
		// With MapUI on top, the no-vehicle push became a toast and posted no notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// With another activity on top, the next pushes must go to the notification manager.
		inFront(SettingActivity.class);
		callVehicle("39.93", "116.40"); // several taxis within reach: PUSH_MSG_VEHICLE_RESPONSE status 1
		AppRunner.until("the matched notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		// Has the stub's driver side cancel this passenger's booking with a cause. The reply must
		// echo a cause field.
		assertTrue(AppRunner.http("GET", "/stub/driver/cancel?pid=" + pid + "&cause=" + "车坏了", null, null).contains("\"cause\""));
		AppRunner.until("the cancel notification", () -> shadowOf(nm).getAllNotifications().size() == 2);
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(n.tickerText.toString());
		// Both lists are sorted, so the order in which the two notifications were posted does not
		// matter.
		Collections.sort(texts);
		List<String> expected = new ArrayList<>(List.of(map.getString(R.string.notification_title_matched), map.getString(R.string.cancel_order_by_driver)));
		Collections.sort(expected);
		assertEquals(expected, texts);
	}

	@Test
	public void pingIsAnsweredWithAPongOfTheSameId() throws Exception {
		XMPPConnection server = otherLogin("probe");
		try {
			Ping ping = new Ping();
			// Addressed to the app's full JID with resource Smack, which the pong's from field
			// must match.
			ping.setTo("passenger_" + pid + "@127.0.0.1/Smack");
			// The collector exists before the send, so a quick reply with the ping's packet ID is
			// not missed.
			PacketCollector replies = server.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
			server.sendPacket(ping);
			// Waits at most 10000 ms for the reply.
			IQ pong = (IQ) replies.nextResult(10000);
			assertEquals(IQ.Type.RESULT, pong.getType());
			assertEquals("passenger_" + pid + "@127.0.0.1/Smack", pong.getFrom());
		} finally {
			server.disconnect();
		}
	}

	@Test
	public void dropIsFollowedByANewLoginByItself() throws Exception {
		XMPPManager manager = XMPPManager.getInstance(map);
		XMPPConnection dropped = manager.getConnection();
		// XMPPConnection's private socket is closed directly, so the connection meets a read error
		// instead of a disconnect call.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(dropped)).close(); // the line goes down under the connection
		// A new login means a different connection object that is both connected and
		// authenticated.
		AppRunner.until("a new login", () -> manager.getConnection() != dropped && manager.isConnected() && manager.isAuthenticate());
		AppRunner.until("the online title", () -> AppRunner.screen(map).contains("(在线)"));
		// The drop must also have gone out as the connection-closed-on-error broadcast.
		assertTrue(shadowOf(map.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.jaltenex.push.ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR".equals(i.getAction())));
	}

	/** The service's start while the connection monitor sleeps keeps that monitor. */
	@Test
	public void anotherStartKeepsTheSleepingMonitor() throws Exception {
		XMPPManager manager = XMPPManager.getInstance(map);
		Field field = XMPPManager.class.getDeclaredField("monitor");
		field.setAccessible(true);
		Thread monitor = (Thread) field.get(manager);
		// Starting again only once the monitor thread is in a timed wait tests the case the test
		// name describes.
		AppRunner.until("the monitor asleep", () -> monitor.getState() == Thread.State.TIMED_WAITING);
		manager.startXMPPConnectionMonitor();
		// The same Thread object means no second monitor replaced it.
		assertSame(monitor, field.get(manager));
	}

	@Test
	public void secondLoginElsewhereShowsTheLoggedOnElsewhereDialog() throws Exception {
		// Logging in with the app's own resource, Smack, clashes with the app's session.
		XMPPConnection elsewhere = otherLogin("Smack");
		try {
			AppRunner.until("the conflict dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(map.getString(R.string.user_logon_other_device), shadowOf(dialog).getMessage().toString());
			// The other login stays authenticated, so only the app's session gave way.
			assertTrue(elsewhere.isAuthenticated());
		} finally {
			elsewhere.disconnect();
		}
	}
}
