package com.peltania.droid;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
