/*
 * Holds the string constant that names the app's C2D message permission.
 */
package com.peltania.droid;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
	}
}
