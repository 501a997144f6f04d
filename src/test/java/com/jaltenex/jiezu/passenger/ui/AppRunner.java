package com.jaltenex.jiezu.passenger.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.push.PushService;
import com.jaltenex.jiezu.passenger.push.XMPPManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the system's part for the tests and the start command: points the app at the stand-in
 * servers, builds the activities the app starts, and idles the main looper until a state shows.
 */
public final class AppRunner {
	/**
	 * Can be overridden with -Dcentral.server.
	 */
	public static final String SERVER = System.getProperty("central.server", "http://127.0.0.1:8800");

	private static ServiceController<PushService> pushService;
	private static int startId;

	private AppRunner() {
	}

	/**
	 * Points the app at the stand-ins; called before the first screen starts. Each test is a new
	 * start of the app, so the push connection of an earlier test in this JVM is dropped.
	 */
	public static void useStandIns() {
		Constants.CENTRAL_SERVER = SERVER;
		Constants.GEOCODER_SERVER = SERVER;
		pushService = null;
		try {
			// XMPPManager keeps its instance in a private static field, which survives between
			// tests in this JVM. The monitor and reconnection threads are stopped before the
			// disconnect. Clearing the field means the next test builds a new manager.
			Field f = XMPPManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			XMPPManager old = (XMPPManager) f.get(null);
			if (old != null) {
				old.stopXMPPConnectionMonitor();
				old.stopReconnectionThread();
				old.disconnect();
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			// A missing field breaks every test, so it fails the run at once.
			throw new AssertionError(e);
		}
	}

	/** Runs the service intents that the app sent (Robolectric records them) as the system would. */
	public static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// One service object serves every start command until a stop is seen, as the system
			// keeps one running service. startId rises with each command.
			if (pushService == null)
				pushService = Robolectric.buildService(PushService.class, intent).create();
			pushService.withIntent(intent).startCommand(0, ++startId);
		}
		// Only one recorded stop is consumed per call. The next start intent builds a new service.
		if (app.getNextStoppedService() != null && pushService != null) {
			pushService.destroy();
			pushService = null;
		}
	}

	/** Idles the main looper (and lets background requests end) until the condition holds. */
	public static void until(String what, BooleanSupplier condition) {
		// Gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the posted main-thread work, such as callbacks of finished background requests,
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				// The pause lets background threads, such as HTTP calls, make progress between
				// checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds, creates and resumes an activity as the system would. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start the given activity and launches it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		final Intent[] next = new Intent[1];
		until(cls.getSimpleName() + " to be started", () -> {
			Intent i;
			// Starts of other screens are drained and dropped. An intent without a component, such
			// as a dial intent, is skipped.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return launch(cls, next[0]);
	}

	/** Logs in through the Login screen and returns the MapUI it opens. */
	public static MapUI login(String account, String password) {
		Login login = launch(Login.class, null);
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return follow(MapUI.class);
	}

	/** A GPS fix, as the device would report it. */
	public static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	/** GET on the server stand-in (e.g. /stub/sms/{mobile}); returns the body. */
	public static String stub(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
			// For a status of 400 or more, getInputStream throws, so the error stream is read and
			// a body is returned for any status.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A call to the stand-in with an optional token and JSON body; returns the reply's body. */
	public static String http(String method, String path, String token, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
			c.setRequestMethod(method);
			if (token != null)
				c.setRequestProperty("access-token", token);
			if (json != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A passenger of a test's own: registered and activated with the code the SMS stand-in
	 * holds; waits for its push account. Returns the passenger's id.
	 */
	public static String register(String mobile) {
		return register(mobile, "123456");
	}

	public static String register(String mobile, String password) {
		String central = "/central/WebServices/PassengerService/passenger/";
		// Mobile and password go into the JSON unescaped, so neither may hold a quote or a
		// backslash. The greedy (?s) regex keeps the digits of the last "id": in the reply; for
		// example, {"data":{"id":42}} gives "42".
		String pid = http("POST", central + "passenger/register", null, "{\"passengerVo\":{\"name\":\"测试\",\"sex\":1,\"mobile\":\""
				+ mobile + "\",\"password\":\"" + password + "\",\"email\":\"\"}}").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		http("GET", central + "active/genericValidationCode/" + mobile, null, null);
		String code = stub("/stub/sms/" + mobile).replaceAll("\\D", "");
		if (!http("PUT", central + "active/" + mobile + "/" + code, null, null).contains("\"msgCode\":200"))
			throw new AssertionError(mobile + " not activated");
		until("the push account", () -> stub("/stub/log?kind=PROSODY").contains("passenger_" + pid + "@"));
		return pid;
	}

	/** The text of a TextView on a screen. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a TextView in a list row. */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A string resource of the app. */
	public static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Waits until the latest toast shows this text. */
	public static void toast(String expected) {
		// Only the latest toast counts. If a later toast replaces the expected text before this
		// check, the wait times out.
		until("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The id of the passenger logged in on this MapUI. */
	public static int pid(MapUI map) {
		return ((MApp) map.getApplication()).getPassengerInfo().id;
	}

	/** The activity's name and the texts of its visible views, as a person sees them. */
	public static String screen(Activity activity) {
		// For example "Login: | text | [hint]".
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Skips GONE and INVISIBLE views together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			// An empty field shows its hint in brackets.
			if (text.isEmpty() && t.getHint() != null)
				text = "[" + t.getHint() + "]";
			if (!text.isEmpty())
				sb.append(" | ").append(text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), sb);
		}
	}
}
