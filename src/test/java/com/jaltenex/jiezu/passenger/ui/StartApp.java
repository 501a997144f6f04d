package com.jaltenex.jiezu.passenger.ui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (run only when named: mvn test -Dtest=StartApp): launches FlashScreen with
 * MApp against the running stand-ins, follows the app's own navigation to the Login screen and
 * prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppRunner.useStandIns();
		Activity splash = AppRunner.launch(FlashScreen.class, null);
		System.out.println("SCREEN " + AppRunner.screen(splash));
		Login login = AppRunner.follow(Login.class);
		System.out.println("SCREEN " + AppRunner.screen(login));
	}
}
