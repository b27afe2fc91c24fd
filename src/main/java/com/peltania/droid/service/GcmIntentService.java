/*
 * Handles incoming cloud-messaging intents on a worker thread and turns them into a status-bar
 * notification. onHandleIntent sorts each intent by message type, builds the text and passes it to
 * sendNotification, which picks a broadcast and a target screen from phrases in that text. The
 * wake lock held by the broadcast receiver is released after handling, whichever branch ran.
 */
package com.peltania.droid.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.activities.ContactList;
import com.peltania.droid.activities.SingleConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	private static final String LOG = "GcmIntentService";
	/**
	 * Every notification reuses this id, so a new one replaces the one already shown instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 121212;
	private NotificationManager ntfManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The extras carry the payload; an empty bundle skips all handling, but the wake lock is
		// still released below.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; message types that are
			 * not recognized are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String messageIn = extras.getString("text");
				// If the JSON parse fails, messageOut keeps this initial value, and that value is
				// what gets posted.
				String messageOut = "";
				try {
					messageOut = new JSONObject(messageIn).getString("alert");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Post notification of received message.
				sendNotification(messageOut);
				Log.d(LOG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		ntfManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = null;
		// The route depends on fixed English phrases in the text: contact phrases open
		// ContactList, a new-message phrase opens SingleConversation, and any other text falls
		// back to ContactList.
		if (msg.contains("accepted your contact request.")
				|| msg.contains("You have a new contact request")) {
			// The broadcast goes out whether or not a notification is shown, so listeners refresh
			// even while the app is open.
			this.sendBroadcast(new Intent(PTService.CONTACT_UPDATES));
			intent = new Intent(this, ContactList.class);
		} else if (msg.contains("You have a new message")) {
			this.sendBroadcast(new Intent(PTService.NEW_CHAT_MESSAGE));
			intent = new Intent(this, SingleConversation.class);
		} else {
			intent = new Intent(this, ContactList.class);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, and FLAG_ONE_SHOT
		// lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(
				R.drawable.pt_notification_icon, msg,
				System.currentTimeMillis());
		notification.setLatestEventInfo(Peltania.getContext(), "Peltania",
				msg, contentIntent);
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		if (Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_TONE)) {
			Uri defaultRingtoneUri = Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.ptsounds);
			notification.sound = defaultRingtoneUri;
		}
		if (Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE)) {
			notification.defaults = (notification.defaults | Notification.DEFAULT_VIBRATE);
		}
		notification.defaults = (notification.defaults | Notification.DEFAULT_LIGHTS);
		
		// A notification is posted only when the app is not marked open, so the sound, vibration
		// and lights set above take effect only then.
		if (!Peltania.getInstance().getBoolPref(Peltania.PREFS_APP_OPEN)) {
			Peltania.isGCM = true;
			ntfManager.notify(NOTIFICATION_ID, notification);
		}
	}
}
