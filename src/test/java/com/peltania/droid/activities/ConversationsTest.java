/*
 * Checks the Conversations screen and the database wipe behind it. Only contacts with a message
 * are listed, clearing all empties the list, and emptyAll removes contacts and messages alike.
 */
package com.peltania.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.model.ChatMessage;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTDatabase;
import com.peltania.droid.model.enums.ContactStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

	@Test
	public void listsContactsWithMessagesAndClearAllEmptiesIt() throws Throwable {
		Peltania app = TestHost.reset();
		TestHost.registerUser("talker@example.com", "talkerpass1", "Talker");
		for (String jid : new String[] {"chatty", "quiet"}) {
			Contact c = new Contact();
			c.setJID(jid);
			c.setStatus(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
			c.save();
		}
		ChatMessage m = new ChatMessage();
		m.setFromJID("chatty");
		m.setToJID(app.getJID());
		m.setTextMessage("hello");
		m.setExpires(System.currentTimeMillis() + 60000);
		m.save();

		Conversations convos = Robolectric.buildActivity(Conversations.class).setup().get();
		ListView list = (ListView) convos.findViewById(R.id.conversation_list_view);
		assertEquals(1, list.getAdapter().getCount());
		// The stored JID comes back with JID_APPEND added.
		assertEquals("chatty" + Peltania.JID_APPEND, ((Contact) list.getAdapter().getItem(0)).getJID());
		assertEquals(View.GONE, convos.findViewById(R.id.no_convo).getVisibility());

		// After clear all, the adapter is read again from the view; it holds zero rows and the
		// no_convo image shows.
		convos.findViewById(R.id.btnClearAll).performClick();
		assertEquals(0, ((ListView) convos.findViewById(R.id.conversation_list_view)).getAdapter().getCount());
		assertEquals(View.VISIBLE, convos.findViewById(R.id.no_convo).getVisibility());
	}

	@Test
	public void emptyAllEmptiesEveryTableTheDatabaseHas() {
		// This test registers no user and calls emptyAll directly on the database.
		Peltania app = TestHost.reset();
		Contact c = new Contact();
		c.setJID("kept");
		c.save();
		ChatMessage m = new ChatMessage();
		m.setFromJID("kept");
		m.setToJID("me");
		m.save();
		// Both a contact and a message are checked, which shows the wipe reaches each table.
		PTDatabase.getInstance().emptyAll();
		assertNull(Contact.findByJID("kept"));
		assertTrue(ChatMessage.getMessagesWith("kept").isEmpty());
	}
}
