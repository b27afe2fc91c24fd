/*
 * Acts as a Smack IQ provider that stores the element name it was built with and shows that name
 * in debug logs; parseIQ logs the name and returns null without reading the parser.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class XMPPIQProvider implements IQProvider {

	private static String LOG = "XMPPIQProvider";
	private String element = "";
	
	public XMPPIQProvider (String element) {
		Log.d(LOG, "XMPPIQProvider() --> " + element);
		this.element = element;
	}
	
	@Override
	public IQ parseIQ(XmlPullParser xpp) throws Exception {
		Log.d(LOG, "parseIQ() --> " + element);
		return null;
	}

}
