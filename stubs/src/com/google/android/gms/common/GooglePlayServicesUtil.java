// Stand-in for Google Play Services' availability check (not served by any registry here): it
// reports the services as present, so that the app's own code runs.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS in this stub, whereas the real check reports whether Play Services is
		// installed and current.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
	}
}
