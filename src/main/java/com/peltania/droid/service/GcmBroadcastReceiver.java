/*
 * Retargets each received push intent at GcmIntentService in this app's package and starts it as a
 * wakeful service.
 */
package com.peltania.droid.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives push messages and hands them on to GcmIntentService, keeping the device awake until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String LOG = "GcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG, "onReceive()");
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// setComponent changes and returns the same intent, so the push extras go along to the
		// service.
		startWakefulService(context, intent.setComponent(comp));
	}
}
