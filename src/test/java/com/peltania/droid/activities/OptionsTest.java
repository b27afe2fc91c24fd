/*
 * Exercises the Options screen for a registered user: refreshing and copying the PIN, editing the
 * display name, the message lifespan and expiry toggles, and the buttons that open other screens.
 * Changes that reach the server are checked by asking the web API for the user's own entry through
 * ownEntry. Steps that finish off the click thread are followed by TestHost.idle before the result
 * is read.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.model.enums.MessageLifeSpan;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private Peltania app;
	private Options options;

	@Before
	public void setUp() throws Throwable {
		app = TestHost.reset();
		// A full registration gives the screen a real PIN, JID and display name to show.
		TestHost.registerUser("options@example.com", "optionspass1", "Optional");
		options = Robolectric.buildActivity(Options.class).setup().get();
	}

	private JSONObject ownEntry() throws Exception {
		// Looks the user up by its own current PIN, so the entry returned is what the server now
		// holds for that PIN.
		return TestHost.webApi("/clients/client_info_for_pin", "jid", app.getPlainJID(), "pin", app.getPIN(), "target_pin", app.getPIN());
	}

	@Test
	public void refreshingThePinShowsAndSavesTheNewOne() throws Exception {
		String oldPin = app.getPIN();
		options.findViewById(R.id.btnRefresh).performClick();
		AlertDialog confirm = TestHost.nextDialog(null);
		// The refresh happens only after the confirmation is accepted, and idle then lets it
		// finish.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		String newPin = ((EditText) options.findViewById(R.id.editPIN)).getText().toString();
		assertNotEquals(oldPin, newPin);
		assertEquals(newPin, app.getPIN());
		// The server must resolve the new PIN, now stored locally, back to this user's JID.
		assertEquals(app.getPlainJID(), ownEntry().getString("jid"));
	}

	@Test
	public void editedDisplayNameIsSavedAndSent() throws Exception {
		// The first click opens the name for editing and the second saves it, so the text is set
		// between the two clicks.
		options.findViewById(R.id.btnEditSave).performClick();
		((EditText) options.findViewById(R.id.editName)).setText("Renamed");
		options.findViewById(R.id.btnEditSave).performClick();

		assertEquals("Renamed", app.getDisplayName());
		assertEquals("Renamed", ownEntry().getString("nickname"));
	}

	@Test
	public void pinIsShownAndCopied() {
		assertEquals(app.getPIN(), ((EditText) options.findViewById(R.id.editPIN)).getText().toString());
		options.findViewById(R.id.btnCopy).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(app.getPIN(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("PIN copied to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lifespanAndExpiryTogglesAreSaved() {
		Spinner lifespan = (Spinner) options.findViewById(R.id.editLifespan);
		// Selection is by enum ordinal, so the spinner's entries must follow MessageLifeSpan's
		// order; idle delivers the selection callback.
		lifespan.setSelection(MessageLifeSpan.FIVE_MINUTES.ordinal());
		TestHost.idle();
		// Five minutes is stored as 300 seconds.
		assertEquals(300, app.getIntPref(Peltania.PREFS_MESSAGE_EXP));

		ToggleButton sent = (ToggleButton) options.findViewById(R.id.tglSent);
		ToggleButton read = (ToggleButton) options.findViewById(R.id.tglRead);
		// Sent is the default. The two toggles act as a pair: turning one on turns the other off
		// and sets PREFS_EXP_AFTER_READ to match.
		assertTrue(sent.isChecked());
		read.performClick();
		assertTrue(app.getBoolPref(Peltania.PREFS_EXP_AFTER_READ));
		assertFalse(sent.isChecked());
		sent.performClick();
		assertFalse(app.getBoolPref(Peltania.PREFS_EXP_AFTER_READ));
		assertFalse(read.isChecked());
	}

	@Test
	public void featuresButtonLogsOutToLogin() {
		options.findViewById(R.id.btnFeatures).performClick();
		TestHost.nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		// Logging out turns the login requirement on before the app returns to Login.
		assertTrue(app.getBoolPref(Peltania.PREFS_REQUIRE_LOGIN));
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsPasswordAndDisclaimerOpen() {
		int[] buttons = {R.id.btnSettings, R.id.btnPassword, R.id.btnDisclaimer};
		Class<?>[] screens = {Settings.class, PasswordSetup.class, Disclaimer.class};
		for (int i = 0; i < buttons.length; i++) {
			options.findViewById(buttons[i]).performClick();
			// Each getNextStartedActivity call consumes one recorded start, so each pass of the
			// loop sees the screen that its own click opened.
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
