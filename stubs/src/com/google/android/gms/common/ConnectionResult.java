// Stand-in for Google Play Services' ConnectionResult (not served by any registry here): the one code the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
