/*
 * Checks how the Settings check boxes write their preferences. Plain boxes save on every click,
 * while showing expired messages and confirmation texting ask first and save only on a positive
 * answer. setUp writes the default settings before building the activity, so every box starts from
 * a known value, and it keeps the ActivityController so a test can pause and resume the screen.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Peltania app;
	private ActivityController<Settings> controller;
	private Settings settings;

	@Before
	public void setUp() {
		app = TestHost.reset();
		TestHost.startService();
		app.createDefaultSettings();
		controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
	}

	@Test
	public void plainBoxesAreSavedAtOnce() {
		int[] boxes = {R.id.cbNotificationTone, R.id.cbNotificationVibrate, R.id.cbRequireLogin, R.id.cbShowPTStatusBar};
		String[] prefs = {Peltania.PREFS_NOTIFICATION_TONE, Peltania.PREFS_NOTIFICATION_VIBRATE, Peltania.PREFS_REQUIRE_LOGIN,
				Peltania.PREFS_SHOW_STATUS_BAR};
		for (int i = 0; i < boxes.length; i++) {
			boolean before = app.getBoolPref(prefs[i]);
			settings.findViewById(boxes[i]).performClick();
			// Each click must flip the stored value, whichever way it started, with no dialog in
			// between.
			assertTrue(prefs[i], before != app.getBoolPref(prefs[i]));
		}
	}

	@Test
	public void closedConfirmationsPutTheBoxBackAndAResumeAsksNothing() {
		CheckBox expired = (CheckBox) settings.findViewById(R.id.cbShowExpiredMessages);
		expired.performClick();
		AlertDialog change = TestHost.nextDialog(null);
		// Declining leaves the preference alone and puts the box back to unchecked.
		change.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		assertFalse(expired.isChecked());

		CheckBox confirm = (CheckBox) settings.findViewById(R.id.cbConfirmationTexting);
		confirm.performClick();
		AlertDialog ok = TestHost.nextDialog(change);
		// Cancelling the dialog, as the back key would, also counts as declining.
		ok.cancel();
		TestHost.idle();
		assertFalse(confirm.isChecked());

		// A pause and resume must not raise the confirmation again; the latest dialog is still the
		// cancelled one.
		controller.pause().resume();
		TestHost.idle();
		assertSame(ok, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(app.getBoolPref(Peltania.PREFS_SHOW_EXP_MSG) || app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
	}

	@Test
	public void confirmedBoxesAreSavedOnlyOnConfirmation() {
		settings.findViewById(R.id.cbShowExpiredMessages).performClick();
		AlertDialog change = TestHost.nextDialog(null);
		// The box is checked on screen but not saved while the question is open.
		assertFalse(app.getBoolPref(Peltania.PREFS_SHOW_EXP_MSG));
		change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertTrue(app.getBoolPref(Peltania.PREFS_SHOW_EXP_MSG));

		settings.findViewById(R.id.cbConfirmationTexting).performClick();
		AlertDialog ok = TestHost.nextDialog(change);
		assertFalse(app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertTrue(app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
		((CheckBox) settings.findViewById(R.id.cbConfirmationTexting)).performClick();
		// Unchecking confirmation texting saves false at once, with no dialog.
		assertFalse(app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
	}
}
