/*
 * Stores roster contacts as rows of an SQLite table through the shared PTDatabase and rebuilds
 * Contact objects from query results. save and update turn the fields into ContentValues. Every
 * static finder runs raw SQL and passes each cursor row to getContactFromResult, which also runs a
 * second query on ChatMessage to set the unread flag. Status is kept as the enum's ordinal, the
 * two flags as 0 or 1, and both dates as text from Peltania.SQLDateFormat. JIDs get
 * Peltania.JID_APPEND added when it is absent.
 */
package com.peltania.droid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.peltania.droid.Peltania;
import com.peltania.droid.model.enums.ContactStatus;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This model class represents a contact in the roster that your user can
 * communicate with.
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = -7612453013158762905L;

	private static final String tableName = "Contact";

	public static final String LOG = "Contact";

	/**
	 * Column names here must match the keys written in setInitialValues and the names read in
	 * getContactFromResult; id is filled in by SQLite on insert.
	 */
	public static final String createSQL = "CREATE TABLE " + tableName
			+ " ( id integer primary key autoincrement, displayName text, " +
			"JID text, encryptionKey text, lastKnownPIN text, " +
			"status integer, isPublic integer, inConversation integer, " +
			"inviteSendTime date, expires date )";

	private int id;
	private String displayName = "";
	private String JID = "";
	private String encryptionKey = "";
	private String lastKnownPIN = "";
	private ContactStatus status = ContactStatus.PT_UNKNOWN;
	private Boolean isPublic = true;
	private Boolean inConversation = false;
	private Date inviteSendTime = new Date();
	private Date expires = new Date();
	/**
	 * Not a column: it is computed when a contact is loaded from the database and stays false for
	 * contacts built in memory.
	 */
	private Boolean hasNewUnreadMessage;

	/**
	 * Default expiry is ten days after the invite time: 10 * 86400 * 1000L = 864,000,000 ms, and
	 * the final long factor makes the product a long.
	 */
	public Contact() {
		expires.setTime(inviteSendTime.getTime() + 10 * 86400 * 1000L);
		hasNewUnreadMessage = false;
	}

	public int getId() {
		return id;
	}

	/**
	 * Expiry is counted from the invite send time, not from now. The time is copied into a new
	 * Date so inviteSendTime is not changed. Date normalizes overflowing seconds, so adding 90
	 * seconds to 12:00:30 gives 12:02:00.
	 */
	public void setExpiresIn(int seconds) {

		Log.d(LOG, "setExpiresIn() --> seconds = " + seconds);

		Date d = new Date(this.getInviteSendTime().getTime());
		d.setSeconds(d.getSeconds() + seconds);

		Log.d(LOG, "setExpiresIn() --> now = " + d);

		this.expires = d;

	}
	
	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public Date getInviteSendTime() {
		return inviteSendTime;
	}

	public void setInviteSendTime(Date inviteSendTime) {
		this.inviteSendTime = inviteSendTime;
	}

	public String getDisplayName() {
		return (displayName == null) ? "" : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Appends the suffix to the stored field itself when it is missing, so a JID loaded without it
	 * is changed on first read; a null field throws NullPointerException.
	 */
	public String getJID() {

		if (!JID.contains(Peltania.JID_APPEND)) {
			JID += Peltania.JID_APPEND;
		}

		return JID;
	}

	/**
	 * The suffix is added once; a value that already contains it is kept as is. A null argument
	 * throws NullPointerException.
	 */
	public void setJID(String JID) {
		this.JID = (!JID.contains(Peltania.JID_APPEND)) ? JID + Peltania.JID_APPEND
				: JID;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getLastKnownPIN() {
		return lastKnownPIN;
	}

	public void setLastKnownPIN(String lastKnownPIN) {
		this.lastKnownPIN = lastKnownPIN;
	}

	public ContactStatus getStatus() {
		return status;
	}

	public void setStatus(ContactStatus status) {
		this.status = status;
	}

	public Boolean getIsPublic() {
		return (isPublic == null) ? true : isPublic;
	}

	public void setIsPublic(Boolean isPublicContact) {
		this.isPublic = isPublicContact;
	}

	public Boolean getInConversation() {
		return (inConversation == null) ? false : inConversation;
	}

	public void setInConversation(Boolean inConversation) {
		this.inConversation = inConversation;
	}

	public Boolean getHasNewUnreadMessage() {
		return (hasNewUnreadMessage == null) ? false : hasNewUnreadMessage;
	}

	public static String getTableName() {
		return tableName;
	}

	/**
	 * Builds the column map shared by save and update. id is left out, so an insert lets SQLite
	 * assign it and an update keeps the row's key. Booleans are bound as 1 or 0, which
	 * getContactFromResult compares against 1. Reordering ContactStatus would change what stored
	 * ordinals mean.
	 */
	private ContentValues setInitialValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("displayName", this.displayName);
		initialValues.put("JID", this.JID);
		initialValues.put("encryptionKey", this.encryptionKey);
		initialValues.put("lastKnownPIN", this.lastKnownPIN);
		initialValues.put("status", this.status.ordinal());
		initialValues.put("isPublic", this.isPublic);
		initialValues.put("inConversation", this.inConversation);
		initialValues.put("expires",
				(Peltania.SQLDateFormat.format(this.expires)));
		initialValues.put("inviteSendTime",
				(Peltania.SQLDateFormat.format(this.inviteSendTime)));

		return initialValues;
	}

	/**
	 * Inserts a new row. The generated id is not copied back into this object, and insert failures
	 * are only logged inside PTDatabase.
	 */
	public void save() {
		ContentValues initialValues = this.setInitialValues();

		PTDatabase.getInstance().insertRecord(initialValues,
				Contact.getTableName());
	}

	/**
	 * Overwrites the row whose id equals this.id, so the id must come from a contact that was
	 * loaded from the database.
	 */
	public void update() {
		ContentValues initialValues = this.setInitialValues();
		PTDatabase.getInstance().updateRecord(initialValues,
				Contact.getTableName(), this.id);
	}

	/**
	 * Removes every contact whose isPublic column is 0; their chat messages are left in place.
	 */
	public static void deleteAllPrivate() {
		String SQL = "DELETE FROM " + Contact.getTableName()
				+ " where isPublic = 0";
		PTDatabase.getInstance().SQLUpdate(SQL);
	}

	/**
	 * The cursor must already be on a row. The caller advances and closes it. A stored status
	 * beyond the enum range throws ArrayIndexOutOfBoundsException.
	 */
	private static Contact getContactFromResult(Cursor result) {

		Contact contact = new Contact();
		contact.id = result.getInt(result.getColumnIndex("id"));
		contact.displayName = result.getString(result
				.getColumnIndex("displayName"));
		contact.JID = result.getString(result.getColumnIndex("JID"));
		contact.encryptionKey = result.getString(result
				.getColumnIndex("encryptionKey"));
		contact.lastKnownPIN = result.getString(result
				.getColumnIndex("lastKnownPIN"));
		// The stored ordinal indexes ContactStatus.values() directly, so 2 becomes the third
		// constant.
		contact.status = ContactStatus.values()[result.getInt(result
				.getColumnIndex("status"))];
		// Only 1 counts as true, which matches the 1 or 0 written through setInitialValues.
		contact.isPublic = (result.getInt(result.getColumnIndex("isPublic")) == 1);
		contact.inConversation = (result.getInt(result
				.getColumnIndex("inConversation")) == 1);
		// Both dates share one try. If inviteSendTime fails to parse, expires is not read either,
		// and both keep the constructor defaults of now and now plus ten days.
		try {
			contact.inviteSendTime = Peltania.SQLDateFormat.parse(result.getString(result
					.getColumnIndex("inviteSendTime")));
			contact.expires = Peltania.SQLDateFormat.parse(result.getString(result
					.getColumnIndex("expires")));
		} catch (ParseException e) {
			Log.e(LOG, "getContactFromResult() --> " + e.getMessage());
		}

		// The JID is used as stored in the row, not through getJID, so it must match
		// ChatMessage.fromJID exactly. String.valueOf turns a null JID into the text null before
		// escaping.
		String checkUnread = "SELECT ID FROM ChatMessage WHERE read = 0 AND fromJID = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(contact.JID)) + " LIMIT 1";

		Log.d(LOG, "checkUnread = " + checkUnread);

		Cursor cu = PTDatabase.getInstance().SQLQuery(checkUnread);

		Log.d(LOG, "cu.getCount = " + cu.getCount());

		// LIMIT 1 keeps the count at 0 or 1, so this test only asks whether any unread message
		// from this contact exists.
		if (cu.getCount() > 0) {
			Log.d(LOG, "cu.getCount = " + cu.getCount() + " --> TRUE");
			contact.hasNewUnreadMessage = true;
		} else {
			Log.d(LOG, "cu.getCount = " + cu.getCount() + " --> FALSE");
			contact.hasNewUnreadMessage = false;
		}

		cu.close();

		return contact;

	}

	/**
	 * Returns contacts in any of the four request or accepted statuses, public or not; other
	 * statuses such as PT_UNKNOWN are skipped. Each returned contact costs one extra
	 * unread-message query.
	 */
	public static ArrayList<Contact> getAll() {

		Log.d(LOG, "getAll()");

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		String SQL = "SELECT * FROM " + Contact.getTableName()
				+ " WHERE ( (status = "
				+ ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_ACCEPTED_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_CONTACT_ACCEPTED_REQUEST.ordinal()
				+ ")  )";

		Log.d(LOG, "getAll() --> SQL = " + SQL);

		Cursor result = PTDatabase.getInstance().SQLQuery(SQL);
		// The count check avoids stepping through an empty cursor; the cursor is closed in both
		// cases.
		if (result.getCount() > 0) {
			Contact contact;
			result.moveToFirst();
			while (!result.isAfterLast()) {
				contact = Contact.getContactFromResult(result);
				contacts.add(contact);
				result.moveToNext();
			}
		}
		result.close();

		return contacts;

	}

	/**
	 * Uses the same status filter as getAll, limited to rows with isPublic = 1.
	 */
	public static ArrayList<Contact> getAllPublic() {

		Log.d(LOG, "getAllPublic()");

		ArrayList<Contact> contacts = new ArrayList<Contact>();

		String SQL = "SELECT * FROM " + Contact.getTableName()
				+ " WHERE isPublic = 1 AND ( (status = "
				+ ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_ACCEPTED_BUDDY_REQUEST.ordinal()
				+ ") or  " + "(status = "
				+ ContactStatus.PT_CONTACT_ACCEPTED_REQUEST.ordinal()
				+ ")  )";

		Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

		Log.d(LOG, "getAllPublic() --> SQL = " + SQL);

		if (result.getCount() > 0) {
			Contact contact;
			result.moveToFirst();
			while (!result.isAfterLast()) {
				contact = Contact.getContactFromResult(result);
				contacts.add(contact);
				result.moveToNext();
			}
		}
		result.close();

		return contacts;

	}

	/**
	 * The contact's chat messages are deleted first, using the suffixed JID from getJID, and then
	 * the row is removed by id.
	 */
	public void delete() {
		ChatMessage.deleteFor(this.getJID(), false);
		String SQL = "DELETE FROM " + Contact.getTableName() + " where id = "
				+ this.getId();
		PTDatabase.getInstance().SQLUpdate(SQL);
	}

	public static Contact findByJID(String JID) {

		Log.d(LOG, "findByJID() --> JID = " + JID);

		// Adds the suffix only when the argument has no @, so a JID with any other domain is
		// searched as given; a null argument throws NullPointerException.
		String newJID = (JID.indexOf("@") == -1) ? JID
				+ Peltania.JID_APPEND : JID;

		Contact contact = null;
		String SQL = "SELECT * FROM " + Contact.getTableName()
				+ " WHERE JID = " + DatabaseUtils.sqlEscapeString(newJID) + " ";

		Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

		// If several rows share the JID, only the first in cursor order is returned; null means
		// that none matched.
		if (result.getCount() > 0) {
			Log.d(LOG, "findByJID() --> Found!");
			result.moveToFirst();
			contact = Contact.getContactFromResult(result);
		} else {
			Log.d(LOG, "findByJID() --> NOT Found!");
		}
		result.close();
		return contact;
	}

	public static ArrayList<Contact> getNeedConfirmation() {

		Log.d(LOG, "getNeedConfirmation()");

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// The ordinal is quoted as text, but SQLite converts it to a number when comparing it with
		// the integer column, so rows match as they do in the other finders.
		String SQL = "SELECT * FROM " + Contact.getTableName()
				+ " WHERE status = '"
				+ ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal()
				+ "' ";

		Cursor result = PTDatabase.getInstance().SQLQuery(SQL);
		if (result.getCount() > 0) {
			Contact contact;
			result.moveToFirst();
			while (!result.isAfterLast()) {
				contact = Contact.getContactFromResult(result);
				contacts.add(contact);
				result.moveToNext();
			}
		}
		result.close();

		return contacts;

	}

	/**
	 * Selects by the stored inConversation flag, which Conversation.clear and clearAll reset to 0.
	 */
	public static ArrayList<Contact> getAllConversations() {

		Log.d(LOG, "getAllConversations()");

		ArrayList<Contact> contacts = new ArrayList<Contact>();

		Cursor result = PTDatabase.getInstance().SQLQuery(
				"SELECT * FROM " + Contact.getTableName()
						+ " WHERE inConversation = 1");
		if (result.getCount() > 0) {
			Contact contact;
			result.moveToFirst();
			while (!result.isAfterLast()) {
				contact = Contact.getContactFromResult(result);
				contacts.add(contact);
				result.moveToNext();
			}
		}
		result.close();

		return contacts;
	}

	public static ArrayList<Contact> getAllPublicConversations() {

		Log.d(LOG, "getAllPublicConversations()");

		ArrayList<Contact> contacts = new ArrayList<Contact>();

		// This query does not filter on isPublic or status: it returns every contact whose JID
		// appears as sender or recipient of any chat message.
		String SQL = "SELECT * FROM "
				+ Contact.getTableName()
				+ " WHERE JID IN  (select distinct fromJID as JID from chatmessage union select distinct toJID from chatmessage )";
		
		Log.d(LOG, "getAllPublicConversations() --> SQL == " + SQL); 
				
		Cursor result = PTDatabase.getInstance().SQLQuery(SQL); 
		
		Log.d(LOG, "getAllPublicConversations() --> result.getCount() == " + result.getCount()); 

		if (result.getCount() > 0) {
			Contact contact;
			result.moveToFirst();
			while (!result.isAfterLast()) {
				contact = Contact.getContactFromResult(result);
				contacts.add(contact);
				result.moveToNext();
			}
		}
		result.close();

		return contacts;
	}
}
