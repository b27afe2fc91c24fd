/*
 * Checks the Login and ForgotPassword screens for a prepared app. Login compares the typed
 * password with the saved one, and only a match finishes the screen and opens ContactList.
 * ForgotPassword sends the email to the web API and reports success, an unknown address or an
 * unreachable server in a dialog. Each later TestHost.nextDialog call is given the dialog seen
 * before it, so it reads the dialog that its own click raised.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Peltania app;

	@Before
	public void setUp() {
		app = TestHost.reset();
		TestHost.startService();
	}

	@Test
	public void rightPasswordOpensContactsAndAWrongOneIsRefused() {
		// Saved before the activity is built, since Login checks against this stored value.
		app.savePWD("rightpass1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText password = (EditText) login.findViewById(R.id.editPassword);

		password.setText("wrongpass1");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Incorrect Password!", TestHost.messageOf(TestHost.nextDialog(null)));
		// A refused password keeps the screen open for another try.
		assertFalse(login.isFinishing());

		password.setText("rightpass1");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(login.isFinishing());
		assertEquals(ContactList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgotPasswordAsksTheWebApiAboutTheEmail() throws Throwable {
		// The account must exist on the web API for the first request to succeed.
		TestHost.registerUser("forgetful@example.com", "forgetful1", "Forgetful");
		ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		EditText email = (EditText) forgot.findViewById(R.id.editEMailPassword);

		email.setText("forgetful@example.com");
		forgot.findViewById(R.id.btnEMailPassword).performClick();
		android.app.AlertDialog sent = TestHost.nextDialog(null);
		assertEquals("Your password has been sent to the specified email address.", TestHost.messageOf(sent));

		email.setText("stranger@example.com");
		forgot.findViewById(R.id.btnEMailPassword).performClick();
		assertTrue(TestHost.messageOf(TestHost.nextDialog(sent)).startsWith("The email address you entered is not associated"));

		// Captured before the click so the helper can tell the new dialog from this one.
		android.app.AlertDialog unanswered = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing listens on port 1, so the request itself fails rather than getting an answer.
		Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:1";
		forgot.findViewById(R.id.btnEMailPassword).performClick();
		assertEquals("The request could not be sent. Please try again.", TestHost.messageOf(TestHost.nextDialog(unanswered)));
	}
}
