/*
 * Receives Smack chat-creation callbacks and only logs each one, ignoring the chat and whether it
 * was created locally.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

public class XMPPChatListener implements ChatManagerListener {

	private static String LOG = "XMPPChatListener";
	
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(LOG, "chatCreated()");
		
	}

}
