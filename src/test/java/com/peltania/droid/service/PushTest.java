/*
 * Checks under Robolectric that a push becomes a notification only while the app's open preference
 * is false. push() broadcasts the push intent and calls TestHost.idle(). It then asserts that the
 * started service is GcmIntentService, runs its onHandleIntent on that intent and returns every
 * notification posted so far.
 */
package com.peltania.droid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltania.droid.Peltania;
import com.peltania.droid.TestHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Broadcasts a push as the push service would and runs the service the receiver starts. */
	private List<Notification> push(Peltania app, String alert) {
		// The alert is pasted into the JSON text as it is, so it must contain no quote or
		// backslash.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "{\"alert\":\"" + alert + "\"}"));
		TestHost.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		// create() only runs onCreate, so the test passes the intent to onHandleIntent itself.
		service.onHandleIntent(started);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushIsNotifiedOnlyWhileTheAppIsClosed() {
		Peltania app = TestHost.reset();
		app.saveBoolPref(Peltania.PREFS_APP_OPEN, true);
		assertTrue(push(app, "You have a new message.").isEmpty());

		app.saveBoolPref(Peltania.PREFS_APP_OPEN, false);
		List<Notification> posted = push(app, "You have a new message.");
		// Index 0 is this push's notification only because the first push, checked above, posted
		// none.
		assertEquals("You have a new message.", shadowOf(posted.get(0)).getContentText());
		assertTrue(Peltania.isGCM);
	}
}
