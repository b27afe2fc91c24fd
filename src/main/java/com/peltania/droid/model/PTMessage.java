/*
 * Extends Smack's Message with typed access to the app's fields. The action and the answered id
 * are parsed out of the packet id, while TTL, send time, image id and sender name are read and
 * written as string properties. Received packets are wrapped with the copy constructor before
 * these getters are used.
 */
package com.peltania.droid.model;

import org.jivesoftware.smack.packet.Message;

/**
 * A message as the app sends it over XMPP. The stanza id carries the action and the id it answers,
 * as in "readMsg+peer_1234": the action is the part before "+", the answered id what follows the
 * "_" after it. TTL, send time, image id and the sender's name travel as packet properties.
 */
public class PTMessage extends Message {

	private static final String PROPERTY_TTL = "ttl";
	private static final String PROPERTY_SEND_TIME = "sendTime";
	private static final String PROPERTY_IMAGE_ID = "imageId";
	private static final String PROPERTY_FROM_NAME = "fromName";

	public PTMessage() {
	}

	/**
	 * Smack parses every incoming message as a plain Message; this copies one into a PTMessage.
	 */
	public PTMessage(Message m) {
		setPacketID(m.getPacketID());
		setTo(m.getTo());
		setFrom(m.getFrom());
		setType(m.getType());
		setLanguage(m.getLanguage());
		// Bodies and properties are copied one by one, so the getters below see the same values
		// the received packet carried.
		for (Message.Body body : m.getBodies()) {
			addBody(body.getLanguage(), body.getMessage());
		}
		for (String name : m.getPropertyNames()) {
			setProperty(name, m.getProperty(name));
		}
	}

	public void setMessageID(String messageID) {
		setPacketID(messageID);
	}

	public void setMessageID(String messageID, String fromName) {
		setPacketID(messageID);
		setProperty(PROPERTY_FROM_NAME, fromName);
	}

	public void setReturnMessageID(String messageID) {
		setPacketID(messageID);
	}

	public String getMessageID() {
		return getPacketID();
	}

	public String getAction() {
		String id = getPacketID();
		// The "+" is escaped because split takes a regex. A null id gives "", and an id without
		// "+" comes back whole.
		return (id == null) ? "" : id.split("\\+")[0];
	}

	public String getResponseToID() {
		String id = getPacketID();
		// For "readMsg+peer_1234", the text after "+" is "peer_1234", and the text after its first
		// "_" is "1234". A missing "+" or "_" makes indexOf return -1, so that step keeps the
		// whole string.
		String answered = id.substring(id.indexOf('+') + 1);
		return answered.substring(answered.indexOf('_') + 1);
	}

	public String getFromName() {
		return (String) getProperty(PROPERTY_FROM_NAME);
	}

	public String getMessageTTL() {
		return (String) getProperty(PROPERTY_TTL);
	}

	public void setMessageTTL(String ttl) {
		setProperty(PROPERTY_TTL, ttl);
	}

	public String getMessageSendTime() {
		return (String) getProperty(PROPERTY_SEND_TIME);
	}

	public void setMessageSendTime(String sendTime) {
		setProperty(PROPERTY_SEND_TIME, sendTime);
	}

	public String getImageRefID() {
		return (String) getProperty(PROPERTY_IMAGE_ID);
	}

	public void setImageRefID(String imageRefID) {
		setProperty(PROPERTY_IMAGE_ID, imageRefID);
	}
}
