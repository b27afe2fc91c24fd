/*
 * Holds one chat message and maps it to the ChatMessage SQLite table through PTDatabase,
 * encrypting text and picture with Peltania on the way in and decrypting them on the way out.
 * Instances come from getMessagesWith. save() inserts new rows and update() rewrites existing
 * ones, while the static methods change or delete many rows with raw SQL whose quoted values pass
 * through escapeSql. The JID setters and getters add Peltania.JID_APPEND when it is missing. Bulk
 * changes other than deleteExpired end with the service's notifyChatUpdates.
 */
package com.peltania.droid.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.peltania.droid.Peltania;
import com.peltania.droid.activities.SingleConversation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatMessage {

	public static final String LOG = "ChatMessage";

	public static final String createSQL = "CREATE TABLE ChatMessage ( id integer primary key autoincrement, fromJID text, toJID text, textMessage text, picture blob, messageSendTime integer, expires integer, dwr integer, pictureId int, messageId text, read int,received int, expired int, expAftRead int)";
	/**
	 * Adds the expAftRead column, which createSQL already declares, to a table that lacks it.
	 */
	public static final String updateSQL = "ALTER TABLE ChatMessage ADD expAftRead int";
	private static final String tableName = "ChatMessage";

	/**
	 * Only getMessagesWith assigns this row id, and update() uses it to pick the row to rewrite.
	 */
	private int id;

	private String fromJID = "";
	private String toJID = "";
	private String textMessage = "";
	private Bitmap picture = null;
	private int pictureId = 0;
	private long expires = 0;

	/**
	 * Stored in the table as 0/1 ints.
	 */
	private Boolean read = false;
	private String messageId = "";
	private Boolean received = false;
	private Boolean expired = false;
	private int dwr = 0;
	private int expAftRead = 0;
	private long messageSendTime = 0;

	/**
	 * Compresses as JPEG at quality 100 and then Base64-encodes the bytes; decodeImageFromString
	 * reverses this.
	 */
	public static String encodeImageToString(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byte_arr = stream.toByteArray();

		return Base64.encodeToString(byte_arr, Base64.DEFAULT);
	}

	public static byte[] encodeImageToBytes(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public static Bitmap decodeImageFromBytes(byte[] decodedString) {
		Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

		return image;
	}

	public static Bitmap decodeImageFromString(String pictureBase64String) {
		byte[] decodedString = Base64.decode(pictureBase64String, Base64.DEFAULT);
		Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

		return image;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * getMessagesWith sets fromJID directly, so the suffix is added here on first read and stored
	 * back; the contains check keeps it from being appended twice.
	 */
	public String getFromJID() {

		if (!this.fromJID.contains(Peltania.JID_APPEND))
			this.fromJID = fromJID + Peltania.JID_APPEND;

		return fromJID;
	}

	public void setFromJID(String fromJID) {

		this.fromJID = (!fromJID.contains(Peltania.JID_APPEND) ? fromJID + Peltania.JID_APPEND : fromJID);
	}

	public String getToJID() {

		if (!this.toJID.contains(Peltania.JID_APPEND))
			this.toJID = toJID + Peltania.JID_APPEND;

		return toJID;
	}

	public void setToJID(String toJID) {
		this.toJID = (!toJID.contains(Peltania.JID_APPEND) ? toJID + Peltania.JID_APPEND : toJID);
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	public Bitmap getPicture() {
		Log.d(LOG, "getPicture() --> picture = " + picture);
		return picture;
	}

	public void setPicture(Bitmap picture) {
		this.picture = picture;
	}

	public int getPictureId() {
		return pictureId;
	}

	public void setPictureId(int pictureId) {
		this.pictureId = pictureId;
	}

	public int getId() {
		return id;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public long getMessageSendTime() {
		return messageSendTime;
	}

	public void setMessageSendTime(long messageSendTime) {
		this.messageSendTime = messageSendTime;
	}

	public static String getTableName() {
		return ChatMessage.tableName;
	}

	/**
	 * Returns every message sent to or from jid, in id order. jid is matched exactly, so it must
	 * be in the same form as the stored JIDs.
	 */
	public static ArrayList<ChatMessage> getMessagesWith(String jid) {
		Log.d(LOG, "getMessagesWith()");
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		Cursor result = PTDatabase.getInstance().SQLQuery(
				"SELECT * FROM " + ChatMessage.getTableName() + " WHERE fromJID = '" + escapeSql(jid) + "'  OR toJID = '" + escapeSql(jid) + "' ORDER BY ID ");
		if (result.getCount() > 0) {
			result.moveToFirst();
			while (result.isAfterLast() == false) {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.id = result.getInt(result.getColumnIndex("id"));
				chatMessage.fromJID = result.getString(result.getColumnIndex("fromJID"));
				chatMessage.toJID = result.getString(result.getColumnIndex("toJID"));
				String decryptedString = "";
				try {
					// A failed decryption is only printed, and the row is kept with empty text.
					decryptedString = Peltania.getInstance().decrypt(result.getString(result.getColumnIndex("textMessage")));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				chatMessage.textMessage = decryptedString;

				chatMessage.pictureId = result.getInt(result.getColumnIndex("pictureId"));
				chatMessage.messageId = result.getString(result.getColumnIndex("messageId"));
				chatMessage.read = (result.getInt(result.getColumnIndex("read")) == 1);
				chatMessage.received = (result.getInt(result.getColumnIndex("received")) == 1);
				chatMessage.expired = (result.getInt(result.getColumnIndex("expired")) == 1);
				chatMessage.dwr = result.getInt(result.getColumnIndex("dwr"));
				chatMessage.expAftRead = result.getInt(result.getColumnIndex("expAftRead"));
				chatMessage.expires = result.getLong(result.getColumnIndex("expires"));
				chatMessage.messageSendTime = result.getLong(result.getColumnIndex("messageSendTime"));

				// Pictures are stored as encrypted JPEG bytes, so they are decrypted first and
				// then decoded.
				if (result.getBlob(result.getColumnIndex("picture")) != null) {
					byte[] encodedImage = result.getBlob(result.getColumnIndex("picture"));
					chatMessage.picture = ChatMessage
							.decodeImageFromBytes(Peltania.getInstance().decryptImage(encodedImage));
				}
				Log.d(LOG, "chatMessage.read = " + chatMessage.getRead());
				messages.add(chatMessage);
				result.moveToNext();
			}
		}
		result.close();
		return messages;
	}

	/**
	 * Inserts a new row. insertRecord is not given this object, so the generated id is not stored
	 * in it.
	 */
	public void save() {
		Log.d(LOG, "ChatMessage --> save()");
		ContentValues initialValues = new ContentValues();

		initialValues.put("fromJID", fromJID);
		initialValues.put("toJID", toJID);
		String encryptedString = "";
		try {
			// If encryption throws, an empty string is stored in place of the text.
			encryptedString = Peltania.getInstance().encrypt(textMessage);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		initialValues.put("textMessage", encryptedString);
		initialValues.put("pictureId", pictureId);
		// Without a picture the column is left out of the insert and keeps its default.
		if (picture != null) {
			initialValues.put("picture", Peltania.getInstance().encryptImage(ChatMessage.encodeImageToBytes(picture)));
		}
		initialValues.put("expires", expires);
		initialValues.put("messageSendTime", messageSendTime);
		initialValues.put("messageId", messageId);

		initialValues.put("read", read ? 1 : 0);
		initialValues.put("received", received ? 1 : 0);
		initialValues.put("expired", expired ? 1 : 0);
		initialValues.put("dwr", dwr);
		initialValues.put("expAftRead", expAftRead);

		Log.d(LOG, "ChatMessage --> save() --> initialValues = " + initialValues.toString());

		PTDatabase.getInstance().insertRecord(initialValues, ChatMessage.getTableName());
	}

	/**
	 * Returns the pictureIds of the rows it deletes. A select with the same condition runs first
	 * to collect them, and the delete follows.
	 */
	public static List<Integer> deleteExpired() {

		// One clock read for both statements, so they match the same rows
		long now = System.currentTimeMillis();
		// First clause: ordinary messages (dwr not 1, not expire-after-read) past their expiry.
		// When PREFS_SHOW_EXP_MSG is on, the app's own messages are kept until read, so an
		// expired, unread outgoing message stays in the table.
		String SQL = "select pictureId from chatmessage where ((dwr <> 1) and (expAftRead <> 1) and expires < " + now;
		if (Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_EXP_MSG)) {
			SQL += " and ((fromJID != '" + escapeSql(Peltania.getInstance().getJID()) + "') ";
			SQL += " or (read = 1)) ";
		}
		// Second clause: dwr 1 messages go as soon as they are read, whatever their expiry. Third:
		// expire-after-read messages go once read and past the expiry that reading reset.
		SQL += ") or ((dwr = 1) and (read = 1))";
		SQL += " or ((dwr <> 1) and (expAftRead = 1) and (read = 1) and expires < " + now + ")";

		Log.d(LOG, "deleteExpired() --> SELECT = " + SQL);

		Cursor results = PTDatabase.getInstance().SQLQuery(SQL);
		List<Integer> picIds = new ArrayList<Integer>();
		if (results.getCount() > 0) {
			results.moveToFirst();
			while (!results.isAfterLast()) {
				// Column 0 is pictureId; rows saved without one add 0.
				picIds.add(results.getInt(0));
				results.moveToNext();
			}
		}
		results.close();

		// Must stay identical to the select above, or the returned ids will not match the deleted
		// rows.
		SQL = "delete from chatmessage where ((dwr <> 1) and (expAftRead <> 1) and expires < " + now;
		if (Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_EXP_MSG)) {
			SQL += " and ((fromJID != '" + escapeSql(Peltania.getInstance().getJID()) + "') ";
			SQL += " or (read = 1)) ";
		}
		SQL += ") or ((dwr = 1) and (read = 1))";
		SQL += " or ((dwr <> 1) and (expAftRead = 1) and (read = 1) and expires < " + now + ")";

		Log.d(LOG, "deleteExpired() --> SQL = " + SQL);

		PTDatabase.getInstance().SQLUpdate(SQL);

		return picIds;
	}

	/**
	 * Counts from messageSendTime, which must be set first: a send time of 1,000,000 and 60
	 * seconds give expires 1,060,000. seconds * 1000 is int arithmetic and overflows above
	 * 2,147,483 seconds.
	 */
	public void setExpiresIn(int seconds) {
		long now = this.getMessageSendTime();
		this.setExpires(now + seconds * 1000);
	}

	public void setMessageId(String messageID) {
		// Keeps the piece between the first and second underscore: "a_b_c" stores "b". An id with
		// no underscore is stored as is.
		if (messageID.indexOf("_") > -1) {
			messageId = messageID.split("_")[1];
		} else {
			messageId = messageID;
		}
	}

	public String getMessageId() {
		return messageId;
	}

	public Boolean getRead() {
		return read;
	}

	/**
	 * Lifetime in milliseconds from send to expiry; the adapter and setMessageRead use it to
	 * restart the countdown.
	 */
	public long getTTL() {
		return expires - messageSendTime;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Boolean getReceived() {
		return received;
	}

	public void setReceived(Boolean received) {
		this.received = received;
	}

	public Boolean getExpired() {
		return expired;
	}

	public void setExpired(Boolean expired) {
		this.expired = expired;
	}

	public int getDwr() {
		return dwr;
	}

	public void setDwr(int dwr) {
		this.dwr = dwr;
	}

	public int getExpAftRead() {
		return expAftRead;
	}

	public void setExpAftRead(int expAftRead) {
		this.expAftRead = expAftRead;
	}

	/**
	 * Rewrites every column of the row with this id, so it needs an instance loaded by
	 * getMessagesWith. The picture column is written only when a picture is set.
	 */
	public void update() {
		Log.d(LOG, "ChatMessage --> update()");
		ContentValues initialValues = new ContentValues();

		initialValues.put("fromJID", fromJID);
		initialValues.put("toJID", toJID);
		String encryptedString = "";
		try {
			encryptedString = Peltania.getInstance().encrypt(textMessage);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		initialValues.put("textMessage", encryptedString);
		initialValues.put("pictureId", pictureId);

		if (picture != null) {
			initialValues.put("picture", Peltania.getInstance().encryptImage(ChatMessage.encodeImageToBytes(picture)));
		}

		initialValues.put("expires", expires);
		initialValues.put("messageSendTime", messageSendTime);
		initialValues.put("messageId", messageId);

		initialValues.put("read", read ? 1 : 0);
		initialValues.put("received", received ? 1 : 0);
		initialValues.put("expired", expired ? 1 : 0);
		initialValues.put("dwr", dwr);
		initialValues.put("expAftRead", expAftRead);

		Log.d(LOG, "ChatMessage --> update() --> initialValues = " + initialValues.toString());
		PTDatabase.getInstance().updateRecord(initialValues, ChatMessage.getTableName(), this.id);
	}

	/**
	 * Sends a clear request to every JID that appears as sender or receiver, except the app's own
	 * JID, compared case-insensitively. Only then are all rows deleted, since the JIDs are read
	 * from those rows.
	 */
	public static void deleteAll() {
		Log.d(LOG, "deleteAll()");
		String myJID = Peltania.getInstance().getJID();
		Log.d(LOG, "deleteAll() --> myJID = " + myJID);
		Cursor result = PTDatabase.getInstance().SQLQuery(
				"select distinct fromJID as JID from chatmessage union select distinct toJID from chatmessage");
		if (result.getCount() > 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				String jid = result.getString(result.getColumnIndex("JID"));
				Log.d(LOG, "deleteAll() --> jid = " + jid);
				if (!jid.toUpperCase().equals(myJID.toUpperCase())) {
					Log.d(LOG, "deleteAll() --> sendClearRequest(" + jid + ")");
					Peltania.getInstance().getService().sendClearRequest(jid);
				}
				result.moveToNext();
			}
		}
		result.close();

		String SQL = "delete from chatmessage";
		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();
	}

	/**
	 * When incoming is true, only the local rows are removed and no clear request is sent.
	 */
	public static void deleteFor(String jid, boolean incoming) {
		if (!incoming)
			Peltania.getInstance().getService().sendClearRequest(jid);

		String SQL = "delete from chatmessage where fromJID = '" + escapeSql(jid) + "' or toJID = '" + escapeSql(jid) + "'";
		Log.d(LOG, "deleteFor() --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
		// If the cleared conversation is open and a full-screen picture is showing (id above 0),
		// the id is reset to -1 and that activity is finished.
		Contact currentContact = SingleConversation.getThisConversation();
		if (currentContact != null && jid.equals(currentContact.getJID()) ) {
			if (Peltania.currentFullScreenPictureId > 0) { 
				Peltania.currentFullScreenPictureId = -1;
				Peltania.goingToCamera = false;
				Peltania.fullScreenActivity.finish();
			}	
		}
		Peltania.getInstance().getService().notifyChatUpdates();
	}

	/**
	 * Marks the message received and read, and restarts its countdown in SQL from the row's own
	 * columns: a 60,000 ms lifetime read at 5,000,000 gives expires 5,060,000. Every row with that
	 * messageId is changed.
	 */
	public static void setMessageRead(String responseToID) {
		String SQL = "update chatmessage set received = 1, read = 1, expires = (" + System.currentTimeMillis()
				+ " + (expires - messageSendTime)) where messageId = '" + escapeSql(responseToID) + "' ";
		Log.d(LOG, "setMessageRead() --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();
	}

	/**
	 * Sets only the received flag and leaves the expiry alone.
	 */
	public static void setMessageReceived(String responseToID) {
		String SQL = "update chatmessage set received = 1 where messageId = '" + escapeSql(responseToID) + "' ";
		Log.d(LOG, "setMessageReceived() --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();
	}

}
