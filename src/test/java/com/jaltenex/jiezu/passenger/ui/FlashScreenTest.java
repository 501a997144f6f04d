/*
 * Launches the splash activity against the stub server's version check and follows each of its
 * three outcomes: a current version goes on to Login, an older version shows an optional update
 * dialog, and a version below the lowest shows a dialog with no visible cancel button, whose
 * confirm finishes the splash and starts a web link. setUp switches AppRunner to its stubs before
 * each test. setVersion must run before launch so that the check reads the changed version.
 */
package com.jaltenex.jiezu.passenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash -> version check against the stand-in -> Login or an update dialog. */
@RunWith(RobolectricTestRunner.class)
public class FlashScreenTest {
	@Before
	public void setUp() {
		// Runs before any activity starts, so the splash's version check reaches the stub server.
		AppRunner.useStandIns();
	}

	private void setVersion(String versionName) {
		// Edits Robolectric's own package record for this app, the one the PackageManager hands
		// back, so every later lookup of the version name sees the new value.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.versionName = versionName;
	}

	@Test
	public void currentVersionOpensLogin() {
		// With the build's own version the check passes, and Login's account and password fields
		// show that Login is up.
		AppRunner.launch(FlashScreen.class, null);
		Login login = AppRunner.follow(Login.class);
		assertNotNull(login.findViewById(R.id.account));
		assertNotNull(login.findViewById(R.id.password));
	}

	@Test
	public void olderVersionOffersTheUpdate() {
		// The tests treat 0.9 as older than the current version but not below the lowest, so only
		// the optional dialog appears.
		setVersion("0.9");
		AppRunner.launch(FlashScreen.class, null);
		// The check answers later than launch, so the test polls until a dialog exists.
		AppRunner.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.optional_alert_title),
				shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void versionBelowTheLowestForcesTheUpdate() {
		setVersion("0.5");
		FlashScreen splash = AppRunner.launch(FlashScreen.class, null);
		AppRunner.until("the forced update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes whether the negative button is hidden or gone; only VISIBLE fails.
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for isFinishing makes sure the view intent has been started before it is read.
		AppRunner.until("the download page", splash::isFinishing);
		Intent download = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith("http"));
	}
}
