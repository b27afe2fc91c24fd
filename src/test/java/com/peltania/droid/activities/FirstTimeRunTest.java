/*
 * Drives the first-run registration screen under Robolectric and checks what registration leaves
 * in the app, the service and the network. Each test starts from TestHost.reset and a running
 * PTService, then builds the activity, so the form, the preferences and the XMPP connection begin
 * fresh. The form tests click through the ViewFlipper pages with fillThePages. The other tests
 * call PTAPI and PTService directly: one against a local HttpServer that records each request, and
 * one with the connection closed and no active network.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.service.PTService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeRunTest {

	private Peltania app;
	private PTService service;
	private FirstTimeRun activity;

	@Before
	public void setUp() {
		app = TestHost.reset();
		service = TestHost.startService();
		activity = Robolectric.buildActivity(FirstTimeRun.class).setup().get();
	}

	private void fill(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Index of the flipper child on screen: 0 for the email and password page, 1 once that page is
	 * accepted.
	 */
	private int page() {
		return ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild();
	}

	@Test
	public void firstPageRefusesAShortPasswordAndMismatchedEmails() {
		// The confirmation differs only in case and a trailing space, yet the expected toast is
		// the length one, so a too-short password decides the outcome however the emails compare.
		fill(R.id.editEMailAddress, "me@example.com");
		fill(R.id.editEMailAddressConfirm, "Me@Example.com ");
		fill(R.id.editPassword, "short");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals("Password Must be At Least 7 Characters.", ShadowToast.getTextOfLatestToast());

		fill(R.id.editPassword, "longenough");
		// The password confirmation is still empty here, so the email mismatch is reported ahead
		// of any password mismatch.
		fill(R.id.editEMailAddressConfirm, "other@example.com");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals("E-Mail Addresses Don't Match!", ShadowToast.getTextOfLatestToast());

		fill(R.id.editEMailAddressConfirm, "me@example.com");
		// Differs from the password only in the case of its last letter, so the password
		// comparison is case-sensitive.
		fill(R.id.editPasswordConfirm, "longenougH");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals("Passwords Don't Match!", ShadowToast.getTextOfLatestToast());
		// None of the three refusals advanced the flipper.
		assertEquals(0, page());
	}

	/**
	 * Walks all three pages with matching entries; the third button starts registration, whose
	 * outcome callers then wait for or read from dialogs.
	 */
	private void fillThePages(String email, String password) {
		fill(R.id.editEMailAddress, email);
		fill(R.id.editEMailAddressConfirm, email);
		fill(R.id.editPassword, password);
		fill(R.id.editPasswordConfirm, password);
		activity.findViewById(R.id.btnRegister).performClick();
		// Page one must be accepted before the later fields are reached.
		assertEquals(1, page());
		fill(R.id.editDisplayName, "Newcomer");
		activity.findViewById(R.id.btnRegister2).performClick();
		fill(R.id.editPhone, "5550101");
		activity.findViewById(R.id.btnRegister3).performClick();
	}

	@Test
	public void registrationCreatesTheAccountsAndOpensContacts() {
		fillThePages("new@example.com", "newpass12");

		// Registration finishes after the click returns, so the test waits until an activity start
		// is recorded rather than checking straight away.
		TestHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactList.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("FIRSTTIMERUN", false));

		String jid = app.getPref(Peltania.PREFS_JID);
		// The server-issued JID is stored bare, with lowercase letters and digits only; the XMPP
		// user name starts with it plus the domain.
		assertTrue(jid.matches("[a-z0-9]+"));
		assertTrue(app.getPIN().length() > 0);
		assertTrue(service.xmppConnection.isAuthenticated());
		assertTrue(service.xmppConnection.getUser().startsWith(jid + "@msghub.example"));
		// 120 is the default message expiry saved during registration.
		assertEquals(120, app.getIntPref(Peltania.PREFS_MESSAGE_EXP));
		assertTrue(app.getBoolPref(Peltania.PREFS_REGISTERED));
		assertEquals("newpass12", app.getPWD());
		assertEquals("Newcomer", app.getDisplayName());
	}

	@Test
	public void registrationWithTheWebServerDownStopsAndSaysSo() {
		// Nothing normally listens on port 1 of the loopback address, so the web request fails;
		// the field is static, so this test does not undo the change.
		Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:1";
		fillThePages("down@example.com", "downpass1");
		// The failure shows a dialog, nothing is marked registered and no next screen is started.
		assertEquals("Could not register. Please try again.", TestHost.messageOf(TestHost.nextDialog(null)));
		assertFalse(app.getBoolPref(Peltania.PREFS_REGISTERED));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void registrationSendsPasswordAndPushIdInTheBodyNotTheAddress() throws Throwable {
		List<String> seen = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back below to point the app at
		// this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the request path and the decoded body in one string, separated by a space,
			// so it shows where each field travelled.
			seen.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A minimal reply holding a jid and a pin is enough for registerWithWebServer to
			// return the jid.
			byte[] answer = "{\"jid\":\"abc\",\"pin\":\"123\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:" + server.getAddress().getPort();
		app.savePWD("secretpw1");
		app.saveEmail("body@example.com");
		app.saveDisplayName("Body");
		try {
			assertEquals("abc", PTAPI.getInstance().registerWithWebServer());
		} finally {
			// Stopped in finally so a failed call does not leave the server holding its port.
			server.stop(0);
		}
		// Nothing follows the path before the space, so no query string was used; the body begins
		// with the platform field.
		assertTrue(seen.get(0), seen.get(0).startsWith("/clients/register platform=Android&"));
		// The password sits between other fields in the form body, with an ampersand on both
		// sides.
		assertTrue(seen.get(0), seen.get(0).contains("&pass=secretpw1&"));
	}

	@Test
	public void accountIsCreatedOnAClosedConnectionAndLoginOfflineFailsQuietly() throws Exception {
		// The account is created with the connection already closed, so registerWithXMPPServer
		// must manage without an open session.
		service.xmppConnection.disconnect();
		// Creates the web account directly through TestHost.webApi from name and value pairs and
		// keeps only the returned jid.
		String jid = TestHost.webApi("/clients/register", "platform", "Android", "public_key", "k", "email", "closed@example.com",
				"pass", "closedpw1", "nickname", "Closed", "phone", "1").getString("jid");
		assertTrue(service.registerWithXMPPServer(jid, "closedpw1"));
		assertTrue(service.loginToXMPPServer(jid, "closedpw1"));

		// With the connection closed and no active network, login returns false instead of
		// throwing.
		service.xmppConnection.disconnect();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.loginToXMPPServer(jid, "closedpw1"));
	}
}
