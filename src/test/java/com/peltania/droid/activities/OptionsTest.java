package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.widget.EditText;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private Peltania app;
	private Options options;

	@Before
	public void setUp() throws Throwable {
		app = TestHost.reset();
		TestHost.registerUser("options@example.com", "optionspass1", "Optional");
		options = Robolectric.buildActivity(Options.class).setup().get();
	}

	private JSONObject ownEntry() throws Exception {
		return TestHost.webApi("/clients/client_info_for_pin", "jid", app.getPlainJID(), "pin", app.getPIN(), "target_pin", app.getPIN());
	}

	@Test
	public void refreshingThePinShowsAndSavesTheNewOne() throws Exception {
		String oldPin = app.getPIN();
		options.findViewById(R.id.btnRefresh).performClick();
		AlertDialog confirm = TestHost.nextDialog(null);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		String newPin = ((EditText) options.findViewById(R.id.editPIN)).getText().toString();
		assertNotEquals(oldPin, newPin);
		assertEquals(newPin, app.getPIN());
		assertEquals(app.getPlainJID(), ownEntry().getString("jid"));
	}

	@Test
	public void editedDisplayNameIsSavedAndSent() throws Exception {
		options.findViewById(R.id.btnEditSave).performClick();
		((EditText) options.findViewById(R.id.editName)).setText("Renamed");
		options.findViewById(R.id.btnEditSave).performClick();

		assertEquals("Renamed", app.getDisplayName());
		assertEquals("Renamed", ownEntry().getString("nickname"));
	}
}
