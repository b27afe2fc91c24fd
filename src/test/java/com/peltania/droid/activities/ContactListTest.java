/*
 * Exercises ContactList with a registered user and a live Peer. Contacts are saved straight to the
 * database with a chosen status and the activity is built. Rows are then rendered from its adapter
 * so their buttons can be pressed, and the tests check the stored status, the packets the peer
 * receives and the activities started.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.model.ChatMessage;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.enums.ContactStatus;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

	private Peltania app;
	private TestHost.Peer peer;
	private ContactList list;

	@Before
	public void setUp() throws Throwable {
		app = TestHost.reset();
		TestHost.registerUser("lister@example.com", "listerpass1", "Lister");
		peer = new TestHost.Peer("Friend");
	}

	@After
	public void tearDown() {
		peer.close();
	}

	private void save(String jid, ContactStatus status) {
		Contact c = new Contact();
		c.setJID(jid);
		// The JID doubles as the display name, so rows can be told apart.
		c.setDisplayName(jid);
		c.setStatus(status);
		c.save();
	}

	private View row(int position) {
		ListView rows = (ListView) list.findViewById(R.id.contact_list_view);
		// Asks the current adapter for a fresh view, so each call reflects the adapter built by
		// the latest displayContacts and carries its listeners.
		return rows.getAdapter().getView(position, null, new FrameLayout(app));
	}

	@Test
	public void declinedRequestIsMarkedAndTheSenderTold() throws Exception {
		save(peer.fullJID(), ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST);
		list = Robolectric.buildActivity(ContactList.class).setup().get();
		// Confirm mode is switched on before the row is rendered, because the decline button is
		// pressed in that mode.
		list.findViewById(R.id.btnCheckContactRequests).performClick();
		row(0).findViewById(R.id.btnDeclineContact).performClick();

		assertEquals(ContactStatus.PT_DECLINED_BUDDY_REQUEST, Contact.findByJID(peer.fullJID()).getStatus());
		assertEquals("contactReject", peer.next("contactReject+").getAction());
		// With the only contact declined, the empty-list image shows again.
		assertEquals(View.VISIBLE, list.findViewById(R.id.imageView3).getVisibility());
	}

	@Test
	public void editModeRenamesAndDeletesContacts() throws Exception {
		save(peer.fullJID(), ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		save("other", ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		// A live message with the peer lets the delete step check that the conversation is removed
		// along with the contact.
		ChatMessage m = new ChatMessage();
		m.setFromJID(peer.fullJID());
		m.setToJID(app.getJID());
		m.setTextMessage("bye");
		m.setExpires(System.currentTimeMillis() + 60000);
		m.save();
		list = Robolectric.buildActivity(ContactList.class).setup().get();
		list.findViewById(R.id.btnEditContacts).performClick();

		// This test relies on row 1 being "other" and row 0 being the peer.
		row(1).findViewById(R.id.btnEditContact).performClick();
		AlertDialog edit = TestHost.nextDialog(null);
		((EditText) shadowOf(edit).getView()).setText("Renamed");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The idle lets the Save click finish before the stored name is read.
		TestHost.idle();
		assertEquals("Renamed", Contact.findByJID("other").getDisplayName());

		row(0).findViewById(R.id.btnDeleteContact).performClick();
		assertEquals("contactRemove", peer.next("contactRemove+").getAction());
		assertNull(Contact.findByJID(peer.fullJID()));
		assertTrue(ChatMessage.getMessagesWith(peer.fullJID()).isEmpty());
	}

	@Test
	public void pendingRequestsTimeOutAtTheirStoredExpiryNotBefore() {
		Contact old = new Contact();
		old.setJID("old");
		old.setStatus(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
		// Sent an hour ago with a stored expiry of 60, this invite is expected to be past its
		// expiry. "fresh" gets a default expiry more than nine days out (9 × 86400000 ms).
		old.setInviteSendTime(new Date(System.currentTimeMillis() - 3600000));
		old.setExpiresIn(60);
		old.save();
		save("fresh", ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
		assertTrue(Contact.findByJID("fresh").getExpires().getTime() > System.currentTimeMillis() + 9 * 86400000L);

		list = Robolectric.buildActivity(ContactList.class).setup().get();
		assertEquals("Expired", ((TextView) row(0).findViewById(R.id.contact_status)).getText().toString());
		// Rendering the second row as well shows that drawing rows times out only the old request,
		// not the fresh one.
		row(1);
		assertEquals(ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT, Contact.findByJID("old").getStatus());
		assertEquals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST, Contact.findByJID("fresh").getStatus());
	}

	@Test
	public void onlyAcceptedContactsOpenAConversation() {
		save("pending", ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
		save("accepted", ContactStatus.PT_CONTACT_ACCEPTED_REQUEST);
		list = Robolectric.buildActivity(ContactList.class).setup().get();

		// The pending row is clicked first and starts nothing. The accepted row opens
		// SingleConversation with the contact as the CONVERSATIONWITH extra.
		row(0).findViewById(R.id.contact_bar).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		row(1).findViewById(R.id.contact_bar).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleConversation.class.getName(), open.getComponent().getClassName());
		assertEquals(Contact.findByJID("accepted").getJID(), ((Contact) open.getSerializableExtra("CONVERSATIONWITH")).getJID());
		// Peltania.c is set too, and the stored JID carries JID_APPEND.
		assertEquals("accepted" + Peltania.JID_APPEND, Peltania.c.getJID());
	}

	@Test
	public void firstRunOpensFeaturesOnce() {
		Intent first = new Intent(app, ContactList.class).putExtra("FIRSTTIMERUN", true);
		list = Robolectric.buildActivity(ContactList.class, first).setup().get();
		assertEquals(Features.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// refresh restarts with the same intent, whose FIRSTTIMERUN extra was removed, so building
		// from it opens no Features screen.
		list.refresh();
		Intent again = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(ContactList.class, again).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
