/*
 * Listens for Smack roster changes (entries added, deleted or updated, and presence changes) and
 * writes one debug log line naming each callback, leaving the passed addresses or presence unused.
 */
package com.peltania.utils;

import android.util.Log;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class XMPPRosterListener implements RosterListener { 

	private static String LOG = "XMPPRosterListener";
	
	@Override
	public void entriesAdded(Collection<String> addresses) {
		Log.d(LOG, "entriesAdded()");
		
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		Log.d(LOG, "entriesDeleted()");
		
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		Log.d(LOG, "entriesUpdated()");
		
	}

	@Override
	public void presenceChanged(Presence presence) {
		Log.d(LOG, "presenceChanged()");
		
	}

}
