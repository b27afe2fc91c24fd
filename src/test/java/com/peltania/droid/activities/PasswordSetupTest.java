/*
 * Takes one registered user through PasswordSetup. Too-short and mismatched entries are refused in
 * dialogs, and an accepted change must work both for Login and for a newly started PTService. The
 * service returned by registerUser is destroyed and a new one is started, so its authentication
 * shows that the XMPP account took the new password, not just the local preference.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.service.PTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordSetupTest {

	@Test
	public void badPasswordsAreRefusedAndAGoodOneBecomesTheLoginAndAccountPassword() throws Throwable {
		Peltania app = TestHost.reset();
		PTService before = TestHost.registerUser("changer@example.com", "oldpassword", "Changer");
		PasswordSetup setup = Robolectric.buildActivity(PasswordSetup.class).setup().get();
		EditText password = (EditText) setup.findViewById(R.id.editPassword);
		EditText confirm = (EditText) setup.findViewById(R.id.editPasswordConfirmation);

		password.setText("short");
		confirm.setText("short");
		setup.findViewById(R.id.btnChangePassword).performClick();
		AlertDialog shortOne = TestHost.nextDialog(null);
		assertEquals("Password Must be at Least 7 Characters.", TestHost.messageOf(shortOne));

		password.setText("newpassword");
		// Differs from the password only in its last letter.
		confirm.setText("newpasswort");
		setup.findViewById(R.id.btnChangePassword).performClick();
		AlertDialog mismatch = TestHost.nextDialog(shortOne);
		assertEquals("Password and Confirmation Don't Match.", TestHost.messageOf(mismatch));
		// Neither refusal touched the saved password.
		assertEquals("oldpassword", app.getPWD());

		confirm.setText("newpassword");
		setup.findViewById(R.id.btnChangePassword).performClick();
		assertEquals("Your Password was Succesfully Changed.", TestHost.messageOf(TestHost.nextDialog(mismatch)));

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editPassword)).setText("newpassword");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(ContactList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Shutting the first service down makes the new one connect from scratch with the saved
		// credentials.
		before.onDestroy();
		PTService restarted = TestHost.startService();
		try {
			assertTrue(restarted.xmppConnection.isAuthenticated());
		} finally {
			// Destroyed in finally so its connection does not outlive the test.
			restarted.onDestroy();
		}
	}
}
