/*
 * Checks where the Splash screen routes the user, based on what the saved preferences hold, and
 * that asking the app for its service twice does not start a second bind. Each test begins from
 * TestHost.reset, so a run with no saved device id is a fresh install.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peltania.droid.Peltania;
import com.peltania.droid.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Peltania app;

	@Before
	public void setUp() {
		app = TestHost.reset();
	}

	private String routedTo() {
		Robolectric.buildActivity(Splash.class).setup();
		// Routing happens after setup returns, so the helper waits for the start to be recorded
		// and then consumes it, which lets one test call it twice.
		TestHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		return next.getComponent().getShortClassName();
	}

	@Test
	public void freshInstallRegistersAndKeepsADeviceId() {
		assertEquals(".activities.FirstTimeRun", routedTo());
		assertNotNull(app.getPref(Peltania.PREFS_DEVICE_ID));
	}

	@Test
	public void returningUserGoesToContactsOrLogin() {
		app.savePref(Peltania.PREFS_DEVICE_ID, "device");
		app.savePref(Peltania.PREFS_PIN, "12345678");
		app.saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, false);
		assertEquals(".activities.ContactList", routedTo());

		app.saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, true);
		assertEquals(".activities.Login", routedTo());
	}

	@Test
	public void serviceIsBoundOnlyOnceWhileTheBindIsPending() {
		// The first request is still pending here, so the second must not add another started
		// service.
		app.getService();
		int requests = shadowOf(app).getAllStartedServices().size();
		app.getService();
		assertEquals(requests, shadowOf(app).getAllStartedServices().size());
	}
}
