/*
 * Robolectric tests of the screens reached through MapUI's Settings. setUp registers a new random
 * mobile. settings() logs in with remember-password, waits for a token and opens SettingActivity,
 * leaving MapUI in map. Each test then follows the opened activities with AppRunner.follow and
 * checks toasts, dialogs and labels. It also reads what the server holds through held(), which
 * searches the passengers in the /stub/state JSON.
 */
package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static com.jaltenex.jiezu.passenger.ui.AppRunner.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.lang.reflect.Method;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Settings from MapUI's top bar, my info, edit it, change password, log out, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private String mobile;
	private MApp app;
	/**
	 * This is set by settings(); the password test saves this MapUI's state.
	 */
	private MapUI map;

	@Before
	public void setUp() {
		AppRunner.useStandIns();
		app = (MApp) RuntimeEnvironment.getApplication();
		// nextInt(90000000) gives 0 to 89999999, so the suffix runs from 10000000 to 99999999:
		// always eight digits, making an 11-digit mobile that changes between tests.
		mobile = "137" + (10000000 + new Random().nextInt(90000000));
		AppRunner.register(mobile);
	}

	private JSONObject held() throws JSONException {
		JSONArray ps = new JSONObject(AppRunner.stub("/stub/state")).getJSONArray("passengers");
		for (int i = 0; i < ps.length(); i++)
			if (mobile.equals(ps.getJSONObject(i).getString("mobile")))
				return ps.getJSONObject(i);
		// A passenger that the server does not hold fails the test here.
		throw new AssertionError(mobile + " not held");
	}

	/** Logs in with remember-password, gets a location fix (and so a token) and opens Settings. */
	private SettingActivity settings(String pwd) {
		Login login = AppRunner.launch(Login.class, null);
		((EditText) login.findViewById(R.id.account)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		((CheckBox) login.findViewById(R.id.cbxRememberPwd)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		map = AppRunner.follow(MapUI.class);
		AppRunner.fix(39.915, 116.404);
		AppRunner.until("a token", () -> app.getToken() != null);
		// The top bar's view with id 10001 opens Settings; the same id on ConsumerInfo's top bar
		// opens the editor.
		map.findViewById(R.id.top_bar).findViewById(10001).performClick();
		return AppRunner.follow(SettingActivity.class);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The wait makes sure the click was handled and the dialog dismissed before the test reads
		// what it led to.
		AppRunner.until("the dialog to close", () -> !dialog.isShowing());
	}

	@Test
	public void myInfoShowsWhatTheServerHoldsAndEditingKeepsIt() throws JSONException {
		settings("123456").findViewById(R.id.setting_consumer_info).performClick();
		ConsumerInfo info = AppRunner.follow(ConsumerInfo.class);
		// The profile arrives asynchronously, so the test waits on the name label. The other
		// labels are then read at once, and the rates are 0% for a new passenger.
		AppRunner.until("the profile", () -> "测试".equals(text(info, R.id.label_name)));
		assertEquals(mobile, text(info, R.id.label_tel));
		assertEquals(text(R.string.register_male), text(info, R.id.label_gender));
		assertEquals("0%", text(info, R.id.successRate));
		assertEquals("0%", text(info, R.id.failureRate));

		info.findViewById(R.id.top_bar).findViewById(10001).performClick();
		ResetPassengerInfo edit = AppRunner.follow(ResetPassengerInfo.class);
		((EditText) edit.findViewById(R.id.username)).setText("renamed");
		((RadioButton) edit.findViewById(R.id.female)).setChecked(true);
		edit.findViewById(R.id.reset_passenger_info_button).performClick();
		toast(text(R.string.reset_passenger_info_success));
		JSONObject p = held();
		assertEquals("renamed", p.getString("name"));
		// Checking the female button sends sex "0".
		assertEquals("0", p.getString("sex"));
	}

	@Test
	public void changedPasswordIsKeptAndUsedAtTheNextLogin() throws Exception {
		settings("123456").findViewById(R.id.setting_reset_password).performClick();
		ResetPassword reset = AppRunner.follow(ResetPassword.class);
		EditText pwd = reset.findViewById(R.id.password), again = reset.findViewById(R.id.repassword);
		// Three clicks walk the checks in order: an empty password, a mismatched repeat, then a
		// matching pair that the server stores.
		reset.findViewById(R.id.reset_passenger_info_button).performClick();
		toast("密码不能为空");
		pwd.setText("654321");
		again.setText("654320");
		reset.findViewById(R.id.reset_passenger_info_button).performClick();
		toast(text(R.string.v_pwd));
		again.setText("654321");
		reset.findViewById(R.id.reset_passenger_info_button).performClick();
		toast(text(R.string.reset_passenger_info_success));
		assertEquals("654321", held().getString("password"));

		Bundle state = new Bundle(); // MapUI rebuilt from its saved state asks refreshtoken for a token again
		// onSaveInstanceState is protected, so it is called by reflection to fill the bundle.
		Method save = Activity.class.getDeclaredMethod("onSaveInstanceState", Bundle.class);
		save.setAccessible(true);
		save.invoke(map, state);
		// Clearing the token means the wait below can only pass on a token fetched after the
		// rebuild, with the new password.
		app.setToken(null);
		Robolectric.buildActivity(MapUI.class).setup(state);
		AppRunner.fix(39.916, 116.405);
		AppRunner.until("a token for the new password", () -> app.getToken() != null);

		Login next = AppRunner.launch(Login.class, null); // the next start logs in with the new password
		assertEquals("654321", ((EditText) next.findViewById(R.id.password)).getText().toString());
		AppRunner.follow(MapUI.class);
	}

	@Test
	public void logOutIsRefusedWithAnOpenBookingOtherwiseReturnsToLogin() {
		settings("123456").findViewById(R.id.setting_consumer_info).performClick();
		ConsumerInfo info = AppRunner.follow(ConsumerInfo.class);
		app.setPassengerStatus(1); // a booking being matched
		info.findViewById(R.id.logout).performClick();
		// The first dialog is the logout confirmation; with status 1 its positive button shows the
		// warning instead of logging out.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.logout_warning), shadowOf(warning).getMessage().toString());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		// After the warning, ConsumerInfo stays open.
		assertFalse(info.isFinishing());

		app.setPassengerStatus(0);
		info.findViewById(R.id.logout).performClick();
		// With status 0 the confirmation finishes ConsumerInfo and opens Login.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
		Login login = AppRunner.follow(Login.class);
		// Remember-password keeps the password filled in, yet Login shows no dialog.
		assertEquals("123456", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertNull("no auto-login", shadowOf(login).getLastShownDialogId());
	}

	@Test
	public void aboutUsShowsTheVersionAndTheOtherItemsOpen() {
		SettingActivity settings = settings("123456");
		settings.findViewById(R.id.setting_about_us).performClick();
		AboutUsActivity about = AppRunner.follow(AboutUsActivity.class);
		// The version label shows the version string, then " : ", then the version name 1.0.
		assertEquals(text(R.string.version) + " : 1.0", text(about, R.id.version));

		settings.findViewById(R.id.setting_disclaimer).performClick();
		DisclaimerActivity disclaimer = AppRunner.follow(DisclaimerActivity.class);
		// The disclaimer's WebView must have loaded this page.
		assertEquals("http://www.app-site.example/disclaimer1.html",
				shadowOf((WebView) disclaimer.findViewById(R.id.myWebView)).getLastLoadedUrl());
		settings.findViewById(R.id.setting_use_manual).performClick();
		AppRunner.follow(WizardActivity.class);
	}

	/** Feedback: the form's text goes out with the logged-in passenger's mobile as the contact. */
	@Test
	public void feedbackGoesOutWithThePassengersMobile() {
		SettingActivity settings = settings("123456");
		settings.findViewById(R.id.setting_feedback).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(form).getView()).setText("司机态度很好");
		press(form, DialogInterface.BUTTON_POSITIVE);
		// The feedback is checked in the log under the UMFeedbackService tag, with both the text
		// and the mobile as the contact.
		assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").stream()
				.anyMatch(l -> l.msg.contains("司机态度很好") && l.msg.contains("电话=" + mobile)));
	}
}
