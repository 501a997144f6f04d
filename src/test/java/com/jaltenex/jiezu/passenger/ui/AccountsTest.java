package com.jaltenex.jiezu.passenger.ui;

import static com.jaltenex.jiezu.passenger.ui.AppRunner.text;
import static com.jaltenex.jiezu.passenger.ui.AppRunner.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, register and activate, forgot password, the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Before
	public void setUp() {
		AppRunner.useStandIns();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The app's next start of the given screen, skipping others (e.g. the wizard). */
	private static Intent started(Class<?> cls) {
		// A one-element array lets the lambda hand back the matched intent, since a captured local
		// must stay effectively final.
		Intent[] next = new Intent[1];
		AppRunner.until(cls.getSimpleName() + " to be started", () -> {
			// Each call removes the intent from Robolectric's queue, so non-matching starts such
			// as the wizard are dropped for good; the loop stops at the first match.
			while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (cls.getName().equals(next[0].getComponent().getClassName()))
					return true;
			return false;
		});
		// until throws on timeout, so on return this holds the matching intent.
		return next[0];
	}

	private static Login loginWith(String account, String pwd) {
		Login login = AppRunner.launch(Login.class, null);
		type(login, R.id.account, account);
		type(login, R.id.password, pwd);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void loginRemembersThePasswordAndLogsInByItselfOnTheNextStart() {
		Login login = AppRunner.launch(Login.class, null);
		type(login, R.id.account, "13800000004");
		type(login, R.id.password, "123456");
		((CheckBox) login.findViewById(R.id.cbxRememberPwd)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		// follow waits for MapUI's start and launches it; only then does the next Login launch
		// read the remembered password.
		AppRunner.follow(MapUI.class);

		Login next = AppRunner.launch(Login.class, null);
		assertEquals("123456", ((EditText) next.findViewById(R.id.password)).getText().toString());
		AppRunner.follow(MapUI.class);
	}

	/** A password set outside the app's forms may hold the form body's own separators. */
	@Test
	public void passwordWithTheFormsSeparatorsLogsIn() {
		// nextInt(89999999) gives 0 to 89999998, so the suffix is 10000000 to 99999998: always
		// eight digits, an eleven-digit number.
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		AppRunner.register(mobile, "a&b=c+d%25");
		AppRunner.login(mobile, "a&b=c+d%25");
	}

	@Test
	public void loginErrorsShowTheirMessages() {
		// With an empty password the form is refused locally; a null last-shown dialog id means no
		// dialog was opened through showDialog.
		Login empty = loginWith("13800000004", "");
		toast(text(R.string.v_form));
		assertNull("nothing sent", shadowOf(empty).getLastShownDialogId());

		// These seeded accounts cover the unknown, locked and not-activated replies in turn.
		loginWith("13899990000", "123456");
		toast(text(R.string.error_code_4004));
		loginWith("13800000003", "123456");
		toast(text(R.string.account_locked));

		loginWith("13800000002", "123456");
		AppRunner.until("the not-activated dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.error_code_4007), shadowOf(dialog).getMessage().toString());
		// The positive button opens Activate, carrying the account as the "account" extra.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = started(Activate.class);
		assertEquals("13800000002", next.getStringExtra("account"));
	}

	private static void register(String mobile) {
		Register reg = AppRunner.launch(Register.class, null);
		reg.findViewById(R.id.useAgreement).performClick();
		AppRunner.follow(UseAgreementActivity.class);
		type(reg, R.id.nick_name, "tester");
		type(reg, R.id.tel, mobile);
		type(reg, R.id.pwd, "abc123");
		type(reg, R.id.confirm_pwd, "abc123");
		((CheckBox) reg.findViewById(R.id.useAgreementCbx)).setChecked(true);
		reg.findViewById(R.id.register).performClick();
	}

	@Test
	public void registerActivateWithTheSmsCodeThenLogInByItself() {
		// nextInt(90000000) gives a suffix from 10000000 to 99999999, eight digits.
		String mobile = "139" + (10000000 + new Random().nextInt(90000000));
		register(mobile);
		Activate activate = AppRunner.follow(Activate.class);

		AppRunner.until("the SMS code", () -> AppRunner.stub("/stub/sms/" + mobile).contains("激活码"));
		// Dropping every non-digit leaves only the code.
		String code = AppRunner.stub("/stub/sms/" + mobile).replaceAll("\\D", "");
		// A code surely different from the real one: 111111 when the real code is 000000,
		// otherwise 000000; it must be refused with 4005.
		type(activate, R.id.activate_code, code.equals("000000") ? "111111" : "000000");
		activate.findViewById(R.id.activeAccount).performClick();
		toast(text(R.string.error_code_4005));
		type(activate, R.id.activate_code, code);
		activate.findViewById(R.id.activeAccount).performClick();
		Login login = AppRunner.follow(Login.class);
		assertEquals(mobile, ((EditText) login.findViewById(R.id.account)).getText().toString());
		AppRunner.follow(MapUI.class);

		// Registering the now active mobile a second time must be refused with 4003.
		register(mobile);
		toast(text(R.string.error_code_4003));
	}

	@Test
	public void forgotPasswordIsSentBySmsOrRefusedForAnUnknownMobile() {
		ForgetPwd forget = AppRunner.launch(ForgetPwd.class, null);
		// On this screen the mobile is typed into the field with id activate_code.
		type(forget, R.id.activate_code, "13899990001");
		forget.findViewById(R.id.forgot_pwd).performClick();
		toast(text(R.string.error_code_4006));
		// After a refusal the button must be enabled again for a retry.
		assertTrue(forget.findViewById(R.id.forgot_pwd).isEnabled());

		type(forget, R.id.activate_code, "13800000002");
		forget.findViewById(R.id.forgot_pwd).performClick();
		toast(text(R.string.get_password_success));
		assertTrue(AppRunner.stub("/stub/sms/13800000002").contains("123456"));
	}

	@Test
	public void wizardOpensOnceAndClosesAfterItsLastPage() {
		Login first = AppRunner.launch(Login.class, null);
		// The first launch of Login starts the wizard straight away.
		Intent wizardIntent = shadowOf(first).getNextStartedActivity();
		assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
		WizardActivity wizard = AppRunner.launch(WizardActivity.class, wizardIntent);
		ImageSwitcher switcher = wizard.findViewById(R.id.imageSwitcher);
		int[] pages = { R.drawable.wizard_0, R.drawable.wizard_1, R.drawable.wizard_2, R.drawable.wizard_3 };
		// Each of the four pages must show before its swipe; after the last swipe a click closes
		// the wizard.
		for (int i = 0; i < pages.length; i++) {
			assertTrue("page " + i, shows(switcher, pages[i]));
			swipeLeft(switcher);
		}
		switcher.performClick();
		assertTrue(wizard.isFinishing());

		Login second = AppRunner.launch(Login.class, null);
		// A second launch starts nothing, so the wizard opens only once.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	/** Robolectric's ViewAnimator shadow keeps its own displayed index, so look at both images. */
	private static boolean shows(ImageSwitcher v, int resId) {
		for (int i = 0; i < v.getChildCount(); i++) {
			ImageView image = (ImageView) v.getChildAt(i);
			if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == resId)
				return true;
		}
		return false;
	}

	private static void swipeLeft(ImageSwitcher v) {
		long t = SystemClock.uptimeMillis();
		// Down at x=200 and up at x=100, 100 ms later, on the same row is a 100-pixel leftward
		// move.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
	}
}
