/*
 * Drives AddContact against a registered user and a live Peer. Each test fills the lifespan
 * spinner and the PIN, presses send, and checks the stored contact, the invite the peer receives,
 * or the error dialog shown.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTMessage;
import com.peltania.droid.model.enums.ContactStatus;
import com.peltania.droid.model.enums.MessageLifeSpan;
import com.peltania.droid.service.PTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

	private Peltania app;
	private PTService service;
	private TestHost.Peer peer;

	@Before
	public void setUp() throws Throwable {
		app = TestHost.reset();
		service = TestHost.registerUser("adder@example.com", "adderpass1", "Adder");
		peer = new TestHost.Peer("Friend");
	}

	@After
	public void tearDown() {
		peer.close();
	}

	private AddContact sendRequest(String pin) {
		AddContact activity = Robolectric.buildActivity(AddContact.class).setup().get();
		((Spinner) activity.findViewById(R.id.editRequestLifespan)).setSelection(MessageLifeSpan.ONE_HOUR.ordinal());
		((EditText) activity.findViewById(R.id.editContactPIN)).setText(pin);
		activity.findViewById(R.id.btnSendRequest).performClick();
		return activity;
	}

	@Test
	public void aPinSavesAPendingContactAndInvitesIt() throws Exception {
		AddContact activity = sendRequest(peer.pin);
		// The activity finishes once the request has gone through. Waiting for that keeps the
		// contact checks from racing the save.
		TestHost.waitUntil(activity::isFinishing);

		Contact c = Contact.findByJID(peer.fullJID());
		assertEquals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST, c.getStatus());
		assertEquals("Friend", c.getDisplayName());
		assertEquals(peer.pin, c.getLastKnownPIN());

		PTMessage invite = peer.next("contactInvite+");
		assertEquals("contactInvite", invite.getAction());
		assertEquals("Adder", invite.getFromName());
		assertEquals("3600", invite.getMessageTTL());
		// The sender JID must start with the plain JID at the XMPP host, which shows the invite
		// came from the app's own login.
		assertTrue(invite.getFrom().startsWith(app.getPlainJID() + "@msghub.example"));
	}

	@Test
	public void anInviteAfterADroppedConnectionLogsInAgainAndReachesThePeer() throws Exception {
		// Dropping the connection first checks that sending logs the service in again before the
		// invite goes out.
		service.xmppConnection.disconnect();
		TestHost.waitUntil(sendRequest(peer.pin)::isFinishing);
		assertEquals("contactInvite", peer.next("contactInvite+").getAction());
		assertTrue(service.xmppConnection.isAuthenticated());
	}

	@Test
	public void unknownAndDuplicatePinsAreReported() {
		sendRequest("99x99");
		// An unknown PIN leaves the activity open with an error dialog. Passing that dialog to
		// nextDialog later makes sure the duplicate error is a new dialog.
		AlertDialog failed = TestHost.nextDialog(null);
		assertEquals("Contact Request Unsuccessful. The PIN May Be Incorrect.", TestHost.messageOf(failed));

		TestHost.waitUntil(sendRequest(peer.pin)::isFinishing);
		sendRequest(peer.pin);
		assertEquals("The Contact for That PIN is Already on Your Contact List.", TestHost.messageOf(TestHost.nextDialog(failed)));
		// The second request for the same PIN adds no row.
		assertEquals(1, Contact.getAll().size());
	}
}
