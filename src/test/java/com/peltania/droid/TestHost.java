/*
 * Provides test scaffolding shared by the activity tests. reset runs first in each test: it clears
 * static fields by reflection or direct assignment and points the web base URL at WEB_API.
 * startService or registerUser then gives the app a bound PTService, and Peer builds an
 * independent XMPP client whose received messages are queued for next. waitUntil and nextDialog
 * poll while idling the main looper, so work posted by the app runs between checks.
 */
package com.peltania.droid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Looper;

import com.peltania.api.PTAPI;
import com.peltania.droid.activities.SingleConversation;
import com.peltania.droid.model.PTDatabase;
import com.peltania.droid.model.PTMessage;
import com.peltania.droid.service.PTService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What Android and the servers would do around the app in a test: resets the statics Robolectric
 * keeps between tests, creates PTService and hands its binder to binds (Robolectric creates no
 * service), and plays a second user over the web API stand-in and the XMPP server.
 */
public final class TestHost {

	public static final String WEB_API = "http://127.0.0.1:" + System.getenv().getOrDefault("WEB_API_PORT", "8089");

	private TestHost() {
	}

	public static Peltania reset() {
		setStatic(PTDatabase.class, "db", null);
		setStatic(SingleConversation.class, "thisConversation", null);
		setStatic(SingleConversation.class, "isShowingPicture", false);
		setStatic(PTAPI.class, "instance", null);
		Peltania.c = null;
		Peltania.contactList = null;
		Peltania.conversations = null;
		Peltania.fullScreenActivity = null;
		Peltania.currentFullScreenPictureId = -1;
		Peltania.hasNewChatMessage = Peltania.hasNewTextMessage = Peltania.hasNewPicMessage = false;
		Peltania.isPictureMessage = Peltania.isGCM = Peltania.goingToCamera = false;
		Peltania.lastStatusCode = Peltania.COMM_STATUS_DISCONNECTED;
		Peltania.BASE_WEB_URL_PREFIX = WEB_API;
		return (Peltania) RuntimeEnvironment.getApplication();
	}

	/** The host's part of bindService: build the service and hand its binder to the app. */
	public static PTService startService() {
		Application app = RuntimeEnvironment.getApplication();
		PTService service = Robolectric.buildService(PTService.class).create().get();
		// Registers the service's binder for PTService's component, so a later bindService call by
		// the app is answered with it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTService.class), service.onBind(null));
		// getService is called here and the main looper idled, so any work it posts runs before
		// the service is handed back.
		Peltania.getInstance().getService();
		idle();
		return service;
	}

	/** Registers the app's user the way FirstTimeRun.register() does, through the app's own calls. */
	public static PTService registerUser(String email, String password, String name) throws Throwable {
		Peltania app = Peltania.getInstance();
		// The profile is saved before registerWithWebServer, which is called with no arguments and
		// returns the JID used for the XMPP steps.
		PTService service = startService();
		app.savePWD(password);
		app.saveEmail(email);
		app.saveDisplayName(name);
		app.savePhone("5550100");
		String jid = PTAPI.getInstance().registerWithWebServer();
		// The XMPP account is created and then logged in with the same JID and password. Login
		// needs the account to exist, so the order matters.
		service.registerWithXMPPServer(jid, password);
		service.loginToXMPPServer(jid, password);
		app.createDefaultSettings();
		// Marking the user as registered and setting a device id last leaves the app as a
		// returning user would find it.
		app.saveBoolPref(Peltania.PREFS_REGISTERED, true);
		app.savePref(Peltania.PREFS_DEVICE_ID, "test-device");
		return service;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls (idling the main looper) until the condition holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round idles before checking, so a condition that already holds costs one idle
			// and no sleep. After ten seconds an AssertionError ends the test.
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for an alert dialog other than a progress dialog and the one given, and returns it. */
	public static AlertDialog nextDialog(AlertDialog before) {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is itself an AlertDialog, so it is skipped explicitly. Passing the
			// earlier dialog makes the wait skip that one too.
			return d != null && d != before && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String messageOf(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	public static JSONObject webApi(String path, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		// params are name, value pairs, and only the values are URL-encoded. For example,
		// ("a","1","b","x y") gives ?a=1&b=x+y. An odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(WEB_API + path + query).openConnection();
		c.setRequestMethod("POST");
		// The body of the POST response is parsed as one JSON object. An error status makes
		// getInputStream throw, which fails the caller.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A second user of the messenger: registered with the web API, logged in to the XMPP server. */
	public static final class Peer {
		public final String jid;
		public final String pin;
		public final XMPPConnection connection;
		private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		public Peer(String name) throws Exception {
			JSONObject client = webApi("/clients/register", "platform", "Android", "public_key", "k", "email",
					name + "@example.com", "pass", "peerpass1", "nickname", name, "phone", "1");
			jid = client.getString("jid");
			pin = client.getString("pin");
			connection = new XMPPConnection(new ConnectionConfiguration(Peltania.XMPP_SERVER_URL, Peltania.XMPP_SERVER_PORT));
			connection.connect();
			connection.getAccountManager().createAccount(jid, "peerpass1");
			// The listener is added before login, so messages that arrive right after login are
			// queued. It accepts only Message packets.
			connection.addPacketListener(p -> received.add((Message) p), p -> p instanceof Message);
			connection.login(jid, "peerpass1", Peltania.XMPP_SERVER_RESOURCE);
		}

		public String fullJID() {
			return jid + Peltania.JID_APPEND;
		}

		/** The next message whose stanza id starts with the given text, as the app would read it. */
		public PTMessage next(String idPrefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			Message m;
			// Messages that don't match are taken off the queue and dropped. Each wait lasts at
			// least 1 ms, and the loop ends when a poll returns null after the ten-second
			// deadline.
			while ((m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				if (m.getPacketID() != null && m.getPacketID().startsWith(idPrefix))
					return new PTMessage(m);
			}
			// m is always null here, so the assertion fails with the peer's JID in its message.
			assertNotNull("no message " + idPrefix + " reached " + jid, m);
			return null;
		}

		/** Sends a message to the app's user, built the way the app builds its own. */
		public void send(String id, String body, String ttl, String imageId) {
			PTMessage m = new PTMessage();
			m.setType(PTMessage.Type.chat);
			m.setTo(Peltania.getInstance().getJID());
			m.setMessageID(id, "Peer " + jid);
			if (body != null)
				m.setBody(body);
			m.setMessageTTL(ttl);
			m.setImageRefID(imageId);
			m.setMessageSendTime(Peltania.XMLDateFormat.format(new java.util.Date()));
			connection.sendPacket(m);
		}

		public void close() {
			connection.disconnect();
		}
	}
}
