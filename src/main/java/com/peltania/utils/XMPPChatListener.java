package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

public class XMPPChatListener implements ChatManagerListener {

	private static String LOG = "XMPPPacketListener";
	
	@Override
	public void chatCreated(Chat arg0, boolean arg1) {
		Log.d(LOG, "chatCreated()");
		
	}

}
