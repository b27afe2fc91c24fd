/*
 * Runs the app's messaging against a second user, TestHost.Peer, which has its own jid and pin and
 * uses the same servers. The peer sends invites, texts, receipts, pictures and clear requests with
 * send, which takes an id or action with its target, a body, a TTL in seconds and an image
 * reference. It reads the app's replies with next, given the start of the expected message id.
 * Local results are checked through Contact and ChatMessage lookups, notifications and the
 * conversation screens. The checks poll with TestHost.waitUntil because incoming messages are
 * handled off the test thread.
 */
package com.peltania.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.TestHost;
import com.peltania.droid.adapters.SingleConversationPicAdapter;
import com.peltania.droid.adapters.SingleConversationTextAdapter;
import com.peltania.droid.activities.ContactList;
import com.peltania.droid.activities.FullScreenView;
import com.peltania.droid.activities.SingleConversation;
import com.peltania.droid.model.ChatMessage;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTDatabase;
import com.peltania.droid.model.PTMessage;
import com.peltania.droid.model.enums.ContactStatus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app against a second user over the real XMPP server and the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private Peltania app;
	private PTService service;
	/**
	 * Opened fresh for each test and closed in tearDown, so its connection does not carry into the
	 * next test.
	 */
	private TestHost.Peer peer;

	@Before
	public void setUp() throws Throwable {
		app = TestHost.reset();
		// Registration leaves the app with a JID, a PIN, the default expiry and an authenticated
		// service to send messages from.
		service = TestHost.registerUser("messenger@example.com", "messenger1", "Messenger");
		peer = new TestHost.Peer("Friend");
	}

	@After
	public void tearDown() {
		peer.close();
	}

	/**
	 * Saves a contact for the peer with the given status and reads it back by JID, so callers get
	 * the stored form.
	 */
	private Contact contact(ContactStatus status) {
		Contact c = new Contact();
		c.setJID(peer.fullJID());
		c.setDisplayName("Friend");
		c.setStatus(status);
		c.save();
		return Contact.findByJID(peer.fullJID());
	}

	private SingleConversation openConversation(Contact c) {
		// SingleConversation takes the contact to talk to from the CONVERSATIONWITH extra.
		Intent intent = new Intent(app, SingleConversation.class).putExtra("CONVERSATIONWITH", c);
		return Robolectric.buildActivity(SingleConversation.class, intent).setup().get();
	}

	private List<ChatMessage> messages() {
		return ChatMessage.getMessagesWith(peer.fullJID());
	}

	/** The first notification posted, once there is one (the service posts it after storing). */
	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestHost.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/**
	 * Peer ids are the peer's JID, an underscore and the current time. Receipts refer back only to
	 * the part after the underscore, which is why the tests split on it.
	 */
	private String peerMessageId() {
		return peer.jid + "_" + System.currentTimeMillis();
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64 by 48 RGB image encoded as PNG, small but a real image for the upload and
		// display paths.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void receivedInviteIsStoredNotifiedAndAcceptedFromTheList() throws Exception {
		// Invite ids carry the action, a plus sign and the inviter's full JID; the last argument
		// is 0 in every message without a picture.
		peer.send("contactInvite+" + peer.fullJID(), null, "86400", "0");
		TestHost.waitUntil(() -> Contact.findByJID(peer.fullJID()) != null);
		Contact c = Contact.findByJID(peer.fullJID());
		assertEquals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST, c.getStatus());
		assertEquals("Peer " + peer.jid, c.getDisplayName());

		Notification n = notification();
		assertEquals("You have a new contact request.", shadowOf(n).getContentText());
		assertEquals("Peltania", shadowOf(n).getContentTitle());
		assertNotNull(n.contentIntent);
		// Has a content intent and auto-cancels, so a tap acts on the notification and also
		// removes it.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		ContactList list = Robolectric.buildActivity(ContactList.class).setup().get();
		// The requests button switches the list to pending requests. The row is built straight
		// from the adapter so its accept button can be clicked without a layout pass.
		list.findViewById(R.id.btnCheckContactRequests).performClick();
		ListView rows = (ListView) list.findViewById(R.id.contact_list_view);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnAcceptContact).performClick();

		assertEquals(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST, Contact.findByJID(peer.fullJID()).getStatus());
		// Accepting also notifies the peer.
		assertEquals("contactAccept", peer.next("contactAccept+").getAction());
	}

	@Test
	public void ownInviteAcceptedByThePeerTurnsTheContactAccepted() {
		contact(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
		// The app's own pending invite turns accepted only when the peer's accept arrives, so the
		// test polls for it.
		peer.send("contactAccept+" + peer.fullJID(), null, "120", "0");
		TestHost.waitUntil(() -> Contact.findByJID(peer.fullJID()).getStatus() == ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
	}

	@Test
	public void sentTextIsStoredEncryptedAndReceiptsMarkIt() throws Throwable {
		SingleConversation convo = openConversation(contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST));
		((EditText) convo.findViewById(R.id.editSendMessage)).setText("hello there");
		convo.findViewById(R.id.btnSendMessage).performClick();

		// Messages the app sends have ids that start with its plain JID and an underscore.
		PTMessage got = peer.next(app.getPlainJID() + "_");
		assertEquals("hello there", got.getBody());
		// The TTL sent is the 120-second default expiry set at registration.
		assertEquals("120", got.getMessageTTL());
		assertNotNull(Peltania.XMLDateFormat.parse(got.getMessageSendTime()));

		Cursor stored = PTDatabase.getInstance().SQLQuery("select textMessage from chatmessage");
		stored.moveToFirst();
		// The stored column holds encrypted text, and only app.decrypt gives the message back.
		assertNotEquals("hello there", stored.getString(0));
		assertEquals("hello there", app.decrypt(stored.getString(0)));
		stored.close();

		// Receipts name the sent message by the part of its id after the underscore.
		String sentId = got.getMessageID().split("_")[1];
		peer.send("receivedMsg+" + app.getPlainJID() + "_" + sentId, null, "120", "0");
		TestHost.waitUntil(() -> messages().get(0).getReceived());
		// A delivery receipt sets received but leaves read false until the read receipt arrives.
		assertFalse(messages().get(0).getRead());
		peer.send("readMsg+" + app.getPlainJID() + "_" + sentId, null, "120", "0");
		TestHost.waitUntil(() -> messages().get(0).getRead());
	}

	@Test
	public void readReceiptAfterTheConnectionClosedStillReachesThePeer() throws Throwable {
		Contact c = contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		String id = peerMessageId();
		peer.send(id, "read me later", "60", "0");
		// Waiting for the automatic delivery receipt makes sure the message is stored before the
		// connection is closed.
		peer.next("receivedMsg+");
		service.xmppConnection.disconnect();
		// Opening the conversation still gets the read receipt to the peer although the connection
		// was closed beforehand.
		openConversation(c);
		assertEquals(id.split("_")[1], peer.next("readMsg+").getResponseToID());
	}

	@Test
	public void confirmationTextingAsksBeforeSendingToTheNamedContact() throws Throwable {
		// Set before the screen is built so the send button asks first.
		app.saveBoolPref(Peltania.PREFS_CONFIRMATION_MSG, true);
		SingleConversation convo = openConversation(contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST));
		((EditText) convo.findViewById(R.id.editSendMessage)).setText("right contact?");
		convo.findViewById(R.id.btnSendMessage).performClick();
		AlertDialog asked = TestHost.nextDialog(null);
		assertEquals("Send to Friend?", TestHost.messageOf(asked));
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		// Declining sends nothing and stores nothing.
		assertTrue(messages().isEmpty());

		convo.findViewById(R.id.btnSendMessage).performClick();
		// The second click raises a new dialog, which is found by passing in the declined one.
		TestHost.nextDialog(asked).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals("right contact?", peer.next(app.getPlainJID() + "_").getBody());
		assertEquals(1, messages().size());
	}

	/**
	 * Builds an unsaved outgoing message that expires expiresIn milliseconds from now; a negative
	 * value makes it already expired.
	 */
	private ChatMessage mine(long expiresIn, boolean read) {
		ChatMessage m = new ChatMessage();
		m.setFromJID(app.getJID());
		m.setToJID(peer.fullJID());
		m.setTextMessage("mine");
		m.setExpires(System.currentTimeMillis() + expiresIn);
		m.setRead(read);
		return m;
	}

	@Test
	public void recycledRowsDropTheExpiredColourAndIcon() {
		List<ChatMessage> rows = Arrays.asList(mine(-60000, false), mine(600000, true));
		SingleConversationTextAdapter texts = new SingleConversationTextAdapter(app, R.layout.convo_single_text_row, rows);
		// Row 0 has expired, so its text is yellow.
		View row = texts.getView(0, null, null);
		assertEquals(Color.YELLOW, ((TextView) row.findViewById(R.id.view_chat_out)).getCurrentTextColor());
		// Row 1 reuses row 0's view, so the adapter must reset the expired colour and clear the
		// status icon rather than carry them over.
		row = texts.getView(1, row, null);
		assertNotEquals(Color.YELLOW, ((TextView) row.findViewById(R.id.view_chat_out)).getCurrentTextColor());
		assertNull(((ImageView) row.findViewById(R.id.chat_status_icon)).getDrawable());

		SingleConversationPicAdapter pictures = new SingleConversationPicAdapter(app, R.layout.convo_single_pic_row, rows);
		// The same recycling check for pictures, where the time label carries the colour.
		row = pictures.getView(1, pictures.getView(0, null, null), null);
		assertNotEquals(Color.YELLOW, ((TextView) row.findViewById(R.id.view_chat_out_time)).getCurrentTextColor());
		assertNull(((ImageView) row.findViewById(R.id.chat_status_icon)).getDrawable());
	}

	@Test
	public void receivedTextIsStoredNotifiedAndAnsweredWithReceipts() throws Throwable {
		Contact c = contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		String id = peerMessageId();
		peer.send(id, "hi from the peer", "60", "0");

		TestHost.waitUntil(() -> messages().size() == 1);
		ChatMessage m = messages().get(0);
		assertEquals("hi from the peer", m.getTextMessage());
		// The TTL arrives as 60 seconds and is stored as 60000 milliseconds.
		assertEquals(60000, m.getTTL());
		assertEquals("You have a new message", shadowOf(notification()).getContentText());
		// The delivery receipt goes out on arrival, before any screen is opened.
		assertEquals(id.split("_")[1], peer.next("receivedMsg+").getResponseToID());

		openConversation(c);
		// Opening the conversation sends the read receipt and marks the stored message as read.
		assertEquals(id.split("_")[1], peer.next("readMsg+").getResponseToID());
		assertTrue(messages().get(0).getRead());
	}

	@Test
	public void sentPictureGoesThroughTheWebApi() throws Throwable {
		SingleConversation convo = openConversation(contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST));
		convo.findViewById(R.id.btnSendPicture).performClick();
		// A positive answer to the picture dialog opens the picker, which is recorded as a start
		// for result.
		TestHost.nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		ShadowActivity.IntentForResult pick = shadowOf(convo).getNextStartedActivityForResult();
		File picture = File.createTempFile("picture", ".png");
		Files.write(picture.toPath(), png());
		// Returns a picker result that points at the temporary PNG file.
		shadowOf(convo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		convo.findViewById(R.id.btnSendPic).performClick();

		PTMessage got = peer.next(app.getPlainJID() + "_");
		// The message carries the attachment id that the web API gave the upload, and the stored
		// message keeps the same id.
		int imageId = Integer.parseInt(got.getImageRefID());
		assertTrue(imageId > 0);
		assertEquals(imageId, messages().get(0).getPictureId());
		// Using its own credentials, the peer can fetch exactly one attachment by that id.
		assertEquals(1, TestHost.webApi("/attachments/fetch", "jid", peer.jid, "pin", peer.pin, "id", got.getImageRefID())
				.getJSONArray("attachments").length());
	}

	@Test
	public void receivedPictureIsFetchedListedAndShownFullScreen() throws Throwable {
		Contact c = contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		// The peer uploads the picture for this app first; the message then carries only the
		// returned id and no body.
		String imageId = TestHost.webApi("/attachments/deposit", "jid", peer.jid, "pin", peer.pin, "target_jid", app.getPlainJID(),
				"data", Base64.getMimeEncoder().encodeToString(png())).getString("id");
		peer.send(peerMessageId(), null, "60", imageId);

		TestHost.waitUntil(() -> messages().size() == 1);
		// The app fetched the picture itself before it stored the message.
		assertNotNull(messages().get(0).getPicture());
		assertEquals(Integer.parseInt(imageId), messages().get(0).getPictureId());

		SingleConversation convo = openConversation(c);
		ListView pics = (ListView) convo.findViewById(R.id.conversation_pic_list_view);
		ImageView shown = (ImageView) pics.getAdapter().getView(0, null, pics).findViewById(R.id.chat_in_image);
		// Tapping the image starts FullScreenView, which is then built from that same intent.
		shown.performClick();
		Intent full = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenView.class.getName(), full.getComponent().getClassName());
		FullScreenView view = Robolectric.buildActivity(FullScreenView.class, full).setup().get();
		assertNotNull(((ImageView) view.findViewById(R.id.imagePreview)).getDrawable());
		// Showing the picture records its id in the static currentFullScreenPictureId.
		assertEquals(Integer.parseInt(imageId), Peltania.currentFullScreenPictureId);
	}

	@Test
	public void clearingAConversationAsksThePeerAndPeerRequestsAreObeyed() throws Throwable {
		Contact c = contact(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
		peer.send(peerMessageId(), "first", "600", "0");
		TestHost.waitUntil(() -> messages().size() == 1);
		SingleConversation convo = openConversation(c);
		convo.findViewById(R.id.btnClear).performClick();
		// Clearing sends clearConvo to the peer and empties the local conversation.
		assertEquals("clearConvo", peer.next("clearConvo").getAction());
		assertTrue(messages().isEmpty());

		peer.send(peerMessageId(), "second", "600", "0");
		TestHost.waitUntil(() -> messages().size() == 1);
		// A clearConvo from the peer empties the conversation here too.
		peer.send("clearConvo", null, "864000", "0");
		TestHost.waitUntil(() -> messages().isEmpty());

		peer.send("contactRemove+" + peer.fullJID(), null, "120", "0");
		// A contactRemove from the peer deletes the contact record.
		TestHost.waitUntil(() -> Contact.findByJID(peer.fullJID()) == null);
	}

	@Test
	public void recurringTaskPurgesExpiredAndDeleteWhenReadMessages() {
		ChatMessage old = new ChatMessage();
		old.setFromJID(peer.fullJID());
		old.setToJID(app.getJID());
		old.setTextMessage("old");
		// Sent ten minutes ago with a 60-second expiry, so it is already past its expiry.
		old.setMessageSendTime(System.currentTimeMillis() - 600000);
		old.setExpiresIn(60);
		old.save();
		ChatMessage dwr = new ChatMessage();
		dwr.setFromJID(peer.fullJID());
		dwr.setToJID(app.getJID());
		dwr.setMessageId("777");
		dwr.setTextMessage("read me");
		dwr.setMessageSendTime(System.currentTimeMillis());
		// Ten minutes to live and marked with setDwr(1), so only reading it removes it early.
		dwr.setExpiresIn(600);
		dwr.setDwr(1);
		dwr.save();

		// Starting the command runs the recurring purge, and onDestroy in finally stops it.
		service.onStartCommand(new Intent(app, PTService.class), 0, 1);
		try {
			// The expired message is purged first, while the unread one stays.
			TestHost.waitUntil(() -> messages().size() == 1);
			assertEquals("read me", messages().get(0).getTextMessage());
			// Marking the message read by its id lets the next pass purge it.
			ChatMessage.setMessageRead("777");
			TestHost.waitUntil(() -> messages().isEmpty());
		} finally {
			service.onDestroy();
		}
	}
}
