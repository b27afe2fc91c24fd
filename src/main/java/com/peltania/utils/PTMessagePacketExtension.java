/*
 * Implements Smack's packet extension contract in a way where the constructor and each method only
 * write a debug log line, and each method returns an empty string.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;

public class PTMessagePacketExtension implements PacketExtension {

	private static String LOG = "PTMessagePacketExtension";
	
	public PTMessagePacketExtension() {
		Log.d(LOG, "PTMessagePacketExtension()");
	}
	
	@Override
	public String getElementName() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}

	@Override
	public String getNamespace() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}

	@Override
	public String toXML() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}

}
