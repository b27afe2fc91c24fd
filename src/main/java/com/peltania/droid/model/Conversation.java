/*
 * Pairs one contact's JID with in-memory flags for unshown messages and pictures. The static
 * helpers end conversations by resetting the inConversation column of the Contact table and
 * deleting chat messages through ChatMessage.
 */
package com.peltania.droid.model;

import android.database.DatabaseUtils;

import com.peltania.droid.Peltania;

import java.io.Serializable;
import java.util.List;

/**
 * This model class represents a conversation.
 * 
 */
public class Conversation implements Serializable {

	public static final String LOG = "Conversation";

	private static final long serialVersionUID = 3293078363121013250L;

	public static final String createSQL = "CREATE TABLE Conversation ( id integer primary key autoincrement, contact_jid text )";

	private int id;
	private String contactJID;
	private List<ChatMessage> messages;
	private Boolean haveUnshownMessages;
	private Boolean haveUnshownPics;

	public Conversation() {

	}

	public int getId() {
		return id;
	}

	public String getContact() {
		return contactJID;
	}

	public void setContact(String contactJID) {
		this.contactJID = contactJID;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * When sent is true, the new message is addressed from the local user to this conversation's
	 * contact, with its expiry taken from the message-expiry preference. A null sent throws
	 * NullPointerException on unboxing.
	 */
	public void addTextMessage(String message, Boolean sent) {
		ChatMessage cm = new ChatMessage();
		if (sent) {
			cm.setFromJID(Peltania.getInstance().getJID());
			cm.setToJID(contactJID);
			cm.setExpiresIn(Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP));
		}
	}

	public Boolean getHaveUnshownMessages() {
		return haveUnshownMessages;
	}

	public void setHaveUnshownMessages(Boolean haveUnshownMessages) {
		this.haveUnshownMessages = haveUnshownMessages;
	}

	public Boolean getHaveUnshownPics() {
		return haveUnshownPics;
	}

	public void setHaveUnshownPics(Boolean haveUnshownPics) {
		this.haveUnshownPics = haveUnshownPics;
	}

	/**
	 * Ends every conversation: all inConversation flags go to 0, then every chat message is
	 * deleted.
	 */
	public static void clearAll() {
		String SQL = "update Contact set inConversation = 0";
		PTDatabase.getInstance().SQLUpdate(SQL);
		ChatMessage.deleteAll();
	}

	/**
	 * Does the same as clearAll for one contact, matched by its suffixed JID, which is escaped
	 * before it goes into the SQL.
	 */
	public static void clear(Contact c) {
		String SQL = "update Contact set inConversation = 0 where JID = "
				+ DatabaseUtils.sqlEscapeString(c.getJID()) + " ";
		PTDatabase.getInstance().SQLUpdate(SQL);
		ChatMessage.deleteFor(c.getJID(), false);
	}
}
