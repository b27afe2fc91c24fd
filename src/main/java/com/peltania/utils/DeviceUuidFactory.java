/*
 * Creates and stores the device id at most once. The constructor returns nothing and only makes
 * sure the preference exists.
 */
package com.peltania.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltania.droid.Peltania;

import java.util.UUID;

/**
 * Makes the device id once per install: a random UUID saved under Peltania.PREFS_DEVICE_ID in
 * Peltania.PREFS_FILE, and kept from then on.
 */
public class DeviceUuidFactory {

	private static final String LOG = "DeviceUuidFactory";

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Peltania.PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs.getString(Peltania.PREFS_DEVICE_ID, null) == null) {
			String id = UUID.randomUUID().toString();
			Log.d(LOG, "DeviceUuidFactory() --> new device id");
			// commit writes synchronously, so the id is stored before the constructor returns. An
			// existing id is never replaced.
			prefs.edit().putString(Peltania.PREFS_DEVICE_ID, id).commit();
		}
	}
}
