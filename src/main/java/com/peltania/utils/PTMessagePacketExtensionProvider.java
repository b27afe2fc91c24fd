/*
 * Registers as a Smack extension provider whose constructor and parse method only log;
 * parseExtension writes the parser's string form to the debug log, does not advance the parser,
 * and returns null.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PTMessagePacketExtensionProvider implements PacketExtensionProvider {

	private static String LOG = "PTMessagePacketExtensionProvider";
	
	public PTMessagePacketExtensionProvider() {
		Log.d(LOG, "PTMessagePacketExtensionProvider()");
	}
	
	@Override
	public PacketExtension parseExtension(XmlPullParser xpp) throws Exception {
		Log.d(LOG, "parseExtension() --> xpp = " + xpp.toString());
		return null;
	}

}
