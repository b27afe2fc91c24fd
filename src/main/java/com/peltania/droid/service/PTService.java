/*
 * Runs the app's XMPP session as a sticky Android service and turns incoming packets into stored
 * contacts, chat messages and notifications. onCreate builds the connection through setupXMPP,
 * which connects and logs in. onStartCommand then starts a five-second repeating task that purges
 * expired messages and reconnects or logs in again while the network is up. connectToXMPPServer
 * registers the connection, ping and packet listeners, and XMPPPacketListener.processPacket
 * dispatches each packet by its action and type. State reaches other code through broadcast
 * intents and static fields of Peltania, and bound clients reach this instance through
 * LocalBinder.
 */
package com.peltania.droid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.activities.ContactList;
import com.peltania.droid.activities.SingleConversation;
import com.peltania.droid.model.ChatMessage;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTMessage;
import com.peltania.droid.model.enums.ContactStatus;
import com.peltania.utils.XMPPChatListener;
import com.peltania.utils.XMPPRosterListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class PTService extends Service {

	
	private final static String LOG = "PTService";
	
	/**
	 * Each value is both a notification ID passed to NotificationManager and a case label in
	 * showNotification, so these and NOTIFY_CONTACT_ADD and NOTIFY_CONTACT_ACCEPT further down
	 * must stay distinct; posting again under the same ID replaces the earlier notification of
	 * that kind.
	 */
	public static final int NOTIFICATION 	    = 1000 + 1;
	public static final int NOTIFY_CHAT 		= 1000 + 4;
	public static final int NOTIFY_CHAT_PICTURE = 1000 + 5;
	
	/**
	 * Broadcast actions sent with sendBroadcast; receivers must register for these exact strings.
	 */
	public static final String NEW_CHAT_MESSAGE 	= "NewChatMessage";
	public static final String CONTACT_UPDATES 		= "ContactUpdates";
	public static final String UPDATE_STATUS_BAR 	= "UpdateStatusBar";   
	
	private NotificationManager mNM;
	
	/**
	 * Created on the first startRecurringTasks call and left non-null afterwards, which keeps
	 * repeated onStartCommand calls from scheduling the task twice.
	 */
	private ScheduledExecutorService scheduler = null;
	private final IBinder mBinder = new LocalBinder();
	
	/* XMPP globals */
	public XMPPConnection xmppConnection;
	private XMPPPacketListener xmppPackReceiveListener;
	private XMPPChatListener xmppChatListener;
	private XMPPRosterListener xmppRosterListener;	
	private PingManager pingManager;
	private Roster roster;
	
	private ConnectionConfiguration xmppConnectionConfig;
	
	static {
		// Loading these classes by name runs their static initializers before any XMPPConnection
		// is created; if a class is missing, only an error is logged and the service still starts.
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (ClassNotFoundException ex) {
			Log.e(LOG, "ReconnectionManager Class not initialized!");
		}
		
		try {
			Class.forName("org.jivesoftware.smackx.ServiceDiscoveryManager");
		} catch (ClassNotFoundException ex) {
			Log.e(LOG, "ServiceDiscoveryManager Class not initialized!");
		}
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG,"onCreate()");
		// Starts as an empty list so deletedPicIds is never null before the first purge replaces
		// it.
		deletedPicIds = new ArrayList<Integer>();
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Since Honeycomb, network calls on the main thread throw NetworkOnMainThreadException;
		// permitting everything lets setupXMPP below connect and log in directly from onCreate.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}

		 // The result is ignored; a failed connect or login is retried by the recurring task once
		 // onStartCommand has started it.
		 setupXMPP();
	 }	
	
	/**
	 * Tells receivers of NEW_CHAT_MESSAGE to reload; the intent carries no extras.
	 */
	public void notifyChatUpdates(){
		Log.d(LOG, "notifyChatUpdates()");
		Intent intent = new Intent(NEW_CHAT_MESSAGE);
		sendBroadcast(intent);
	}	
	
	/**
	 * Builds a fresh configuration and connection on each call, replacing any earlier
	 * xmppConnection, and returns false if any step throws, with the exception dropped without
	 * logging.
	 */
	public boolean setupXMPP() {
		try{        
			xmppConnectionConfig = new ConnectionConfiguration(Peltania.XMPP_SERVER_URL, Peltania.XMPP_SERVER_PORT);
			// use the Android CA cert store
			xmppConnectionConfig.setTruststoreType("AndroidCAStore");
			xmppConnectionConfig.setTruststorePassword(null);
			xmppConnectionConfig.setTruststorePath(null);
			
			// Presence is sent automatically at login and Smack's automatic reconnection is
			// enabled; its events arrive in xmppConnectionListener.
			xmppConnectionConfig.setSendPresence(true);
			xmppConnectionConfig.setReconnectionAllowed(true);
			
			xmppConnection = new XMPPConnection(xmppConnectionConfig);

			// The listeners must exist before connectToXMPPServer and loginToXMPPServer run, since
			// those register them on the connection.
			xmppPackReceiveListener = new XMPPPacketListener();
			xmppChatListener = new XMPPChatListener();
			xmppRosterListener = new XMPPRosterListener();
			
			connectToXMPPServer();
			loginToXMPPServer();
			return true;
		}catch(Exception e){
		}
		return false;
	}	
	
	/**
	 * Replaced, not appended to, by each purge; holds the picture IDs removed by the latest
	 * ChatMessage.deleteExpired call and is shared through the static field.
	 */
	public static List<Integer> deletedPicIds;
	
	public void startRecurringTasks(){
		Log.d(LOG, "startRecurringTasks()");
		
		// Purges synchronously on the calling thread, and does so on every onStartCommand, even
		// when the scheduler already exists.
		deletedPicIds = ChatMessage.deleteExpired();
		
		if(deletedPicIds.size() > 0){
			// If a deleted picture is the one shown full screen, the ID is reset to -1 so it no
			// longer matches anything, and the full-screen activity is closed.
			boolean isShowingPic = deletedPicIds.contains(Peltania.currentFullScreenPictureId);
			if(isShowingPic){
				Peltania.currentFullScreenPictureId = -1;
				Peltania.goingToCamera = false;
				Peltania.fullScreenActivity.finish();
			}
		}
		
		if(scheduler == null){
			// Make a scheduler to purge expired messages
			// and handle disconnects
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// Runs first with no delay and then every 5 seconds on the single scheduler thread;
			// under scheduleAtFixedRate, an exception thrown out of run() stops all later runs.
			scheduler.scheduleAtFixedRate(new Runnable() {
		
				public void run() {
					Log.d(LOG, "purging expired messages...");
					deletedPicIds = ChatMessage.deleteExpired();

					//check to see if we need to close the full screen activity
					if (deletedPicIds.size() > 0) {
						boolean isShowingPic = deletedPicIds.contains(Peltania.currentFullScreenPictureId);
						if (isShowingPic) {
							Peltania.currentFullScreenPictureId = -1;
							Peltania.goingToCamera = false;
							Peltania.fullScreenActivity.finish();
						}
					}
					
					// do a connection check here
					ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNet = conManager.getActiveNetworkInfo();
					// While PREFS_REQUIRE_LOGIN is true, the task neither reconnects nor logs in.
					Boolean logout = Peltania.getInstance().getBoolPref(Peltania.PREFS_REQUIRE_LOGIN);
					Boolean registered = Peltania.getInstance().getBoolPref(Peltania.PREFS_REGISTERED);
					
					// With no active network, only the status is updated. Otherwise connecting and
					// logging in are tried separately, so a live but unauthenticated connection
					// gets just a login. Example: if the connection is connected but not
					// authenticated and logout is false, connectToXMPPServer is skipped and
					// loginToXMPPServer is called.
					if (activeNet == null || activeNet.isConnected()==false) {
						broadcastStatusMessage(STATUS_CONNECTING);
					}else if (activeNet != null && activeNet.isConnected()) {
						if (xmppConnection.isConnected()==false && !logout)
							connectToXMPPServer();

						if (xmppConnection.isAuthenticated()==false && !logout)
							loginToXMPPServer();
					}
					// Sent on every run, even when nothing was purged, so listening screens reload
					// at least every 5 seconds.
					sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
					
				}
			}, 0, 5, TimeUnit.SECONDS);
		}	
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(LOG, "onStartCommand()");
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
				
		// Calling this on each start repeats the purge but creates the scheduler only once.
		startRecurringTasks();
		
		// showNotification posts notifications only while this preference is true; onDestroy sets
		// it back to false.
		Peltania.getInstance().saveBoolPref(Peltania.PREFS_APP_OPEN, true);
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent, which is never read here.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		
		// shutdown lets a run already in progress finish but starts no more.
		if(scheduler != null)
			scheduler.shutdown();
		// The unavailable presence goes out as part of disconnecting, so the server receives it
		// before the stream closes.
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setStatus("unavailable");
		xmppConnection.disconnect(presence);
	    // Removes only the notification posted under NOTIFICATION; chat and contact notifications
	    // use other IDs and stay.
	    mNM.cancel(NOTIFICATION);
	    
	    Peltania.getInstance().saveBoolPref(Peltania.PREFS_APP_OPEN, false);
		
	}
	@Override
	  public IBinder onBind(Intent intent) {
		Log.d(LOG, "onBind()");
	    return mBinder;
	}
	
	/**
	 * Hands bound clients in the same process this service instance directly, so they can call its
	 * public methods without IPC.
	 */
	public class LocalBinder extends Binder {
		public PTService getService() {
			Log.d(LOG, "LocalBinder getService()");
			return PTService.this;
		}
	}
	
	public void clearAllNotifications(){
	}
	
	public void notifyContactUpdates(){
		Intent intent = new Intent(CONTACT_UPDATES);
		sendBroadcast(intent);		
	}
	
	/**
	 * Logs in first when needed. Any failure, including a failed login followed by sendPacket, is
	 * only logged, and callers get no result to tell whether the packet went out.
	 */
	public void sendXMPPPacket(Packet p){
		try{
			if(!xmppConnection.isAuthenticated())
				loginToXMPPServer();
			xmppConnection.sendPacket(p);
		}catch(Exception e){
			Log.d(LOG, "sendXMPPPacket() --> Exception = "+e.getMessage());
		}
	}
	
	public static final int NOTIFY_CONTACT_ADD = 1000 + 2;
	public static final int NOTIFY_CONTACT_ACCEPT = 1000 + 3;
	
	/**
	 * Picks the activity that a tap opens from type, attaches c for chat types and posts under the
	 * ID type; contact types also broadcast CONTACT_UPDATES at once. Example: NOTIFY_CHAT_PICTURE
	 * with a contact opens SingleConversation with CONVERSATIONWITH and PICTUREMSG set to true;
	 * with c null, neither extra is added.
	 */
	private void showNotification(String tickerText, String textText, int type, Contact c) {
		
		Notification notification = new Notification(R.drawable.pt_notification_icon, tickerText, System.currentTimeMillis());
        
		Intent intent = null;
		switch(type){
			case NOTIFY_CHAT:
				intent = new Intent(PTService.this, SingleConversation.class);
				
				if(c != null)
					intent.putExtra("CONVERSATIONWITH", c);
				
				break;
			case NOTIFY_CHAT_PICTURE:
				intent = new Intent(PTService.this, SingleConversation.class);
				
				if(c != null){
					intent.putExtra("CONVERSATIONWITH", c);
					intent.putExtra("PICTUREMSG", true);
				}
				
				break;
			case NOTIFY_CONTACT_ACCEPT:
				notifyContactUpdates();
				intent = new Intent(PTService.this, ContactList.class);
				intent.putExtra("BLINK_BUTTON", true);
				break;
				
			case NOTIFY_CONTACT_ADD:
				notifyContactUpdates();
				intent = new Intent(PTService.this, ContactList.class);
				intent.putExtra("BLINK_BUTTON", true);
				break;
				
			// Any other type opens the contact list with no extra besides NOTIFICATION below.
			default:
				intent = new Intent(PTService.this, ContactList.class);
				break;
		}

        intent.putExtra("NOTIFICATION", type);
        
        // Needed because the activity is started from a service, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Request code 0 and a shared target class make successive notifications share one
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the newest ones, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(PTService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(Peltania.getContext(), 
        		textText, 
        		tickerText, 
        		contentIntent);   

        
        // clear notification if user clicks on it
        NotificationCompat.Builder builder=new NotificationCompat.Builder(PTService.this);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.pt_notification_icon).setTicker(tickerText);
        builder.setContentTitle(textText).setContentText(tickerText).setContentIntent(contentIntent);
       
        // check if we should use sound/vibration
        if(Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_TONE)){
        	// Points at the bundled raw notify sound through an android.resource URI built from
        	// the package name and the resource ID.
        	Uri sound = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.notify);
        	notification.sound = sound;
        	builder.setSound(sound);
        }
        
        if(Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE)){
        	notification.defaults |= Notification.DEFAULT_VIBRATE;
        	long[] vibrate = {500};
        	builder.setVibrate(vibrate);
        }
        
        
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // Sets the LED to blink on for 100 ms and off for 3000 ms on devices that support it.
        builder.setLights(0xff0000ff, 100, 3000);
        
        // only notify and refresh the lists while the app is marked open
        if(Peltania.getInstance().getBoolPref(Peltania.PREFS_APP_OPEN)) {
        		// Because the ID is type, a new chat notification replaces an earlier one of the
        		// same kind rather than stacking.
        		mNM.notify(type, builder.build());
        	// Only one list is refreshed: the contact list if it is set, otherwise the
        	// conversations list.
        	if(Peltania.contactList != null)
        		Peltania.contactList.refresh();
        	else if(Peltania.conversations != null) Peltania.conversations.refresh();
        }
		
		
	}
	
	// called back when connection state to xmpp server changes
	private ConnectionListener xmppConnectionListener = new AbstractConnectionListener() {
		
		@Override
		public void connectionClosed() {
			Log.d(LOG, "xmppConnectionListener --> connectionClosed()");
			broadcastStatusMessage(STATUS_DISCONNECTED);
		}
		
		@Override
		public void connectionClosedOnError(Exception e) {
			Log.e(LOG, "xmppConnectionListener --> connectionClosedOnError() --> "+e.getMessage());
			broadcastStatusMessage(STATUS_DISCONNECTED);
		}
		
		@Override
		public void reconnectingIn(int seconds) {
			Log.d(LOG, "xmppConnectionListener --> reconnectingIn()");
			broadcastStatusMessage(STATUS_RECONNECTING);
		}
		
		@Override
		public void reconnectionFailed(Exception e) {
			Log.e(LOG, "xmppConnectionListener --> reconnectionFailed() --> "+e.getMessage());
			broadcastStatusMessage(STATUS_DISCONNECTED);
		}
		
		@Override
		public void reconnectionSuccessful() {
			Log.d(LOG, "xmppConnectionListener --> reconnectionSuccessful()");
			// After an automatic reconnect, the session may not be authenticated yet; in that case
			// the status shows connecting and a login is attempted on this listener's thread.
			if(xmppConnection.isAuthenticated()){
				broadcastStatusMessage(STATUS_CONNECTED);
			}
			else{
				broadcastStatusMessage(STATUS_CONNECTING);
				loginToXMPPServer();
			}
		}
	};
	
	/**
	 * The labels differ only in wording and dots, yet broadcastStatusMessage tells them apart with
	 * equals, so each must stay a distinct string; disconnected and reconnecting states still read
	 * as a form of Connecting.
	 */
	private static final String STATUS_DISCONNECTED = "Connecting..";
	private static final String STATUS_RECONNECTING = "Connecting.";
	public static final String STATUS_CONNECTING = "Connecting...";
	private static final String STATUS_CONNECTED = "Connected";
	
	/**
	 * Receives every packet that packetFilter accepts, on Smack's listener thread; anything that
	 * is not a Message is ignored.
	 */
	class XMPPPacketListener implements PacketListener{

		public XMPPPacketListener(){}

		@Override
		public void processPacket(Packet p) {
			Log.d(LOG, "processPacket() --> p = "+p.toXML());
			// Smack parses incoming messages as plain Messages
			if(p instanceof Message && !(p instanceof PTMessage))
				p = new PTMessage((Message)p);
						
			// The action checks below are separate ifs, not else-ifs, and the chat and picture
			// checks after them run for every message too, so one packet may trigger several
			// handlers.
			if(p instanceof PTMessage){
				
				PTMessage m = (PTMessage)p;
				
				Log.d(LOG, "processPacket() --> m.getAction().toUpperCase() = "+m.getAction().toUpperCase());
				
				// Removal is silently skipped when no stored contact matches the sender's JID.
				if(m.getAction().toUpperCase().equals("CONTACTREMOVE")){
					Contact c = Contact.findByJID(m.getFrom());
					if(c != null)
						c.delete();
				}
				if(m.getAction().toUpperCase().equals("CONTACTINVITE")){
					
					Log.d(LOG, "processPacket() --> creating notification...");
					
						Contact c = Contact.findByJID(m.getFrom());
						
						// An unknown sender becomes a new public contact with a pending request; a
						// known one only has its status reset to pending, so a repeated invite
						// never duplicates the contact.
						if(c == null){
							c = new Contact();
							c.setDisplayName(m.getFromName());
							c.setJID(m.getFrom());
							c.setIsPublic(true);
							c.setInConversation(false);
							
							c.setStatus(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST);
							
							// An unparseable send time is printed and the contact is saved without
							// an invite time; likewise, a non-integer TTL leaves expiresIn
							// untouched.
							try {
								c.setInviteSendTime(Peltania.XMLDateFormat.parse(m.getMessageSendTime()));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							if(isInteger(m.getMessageTTL()))
								c.setExpiresIn(Integer.parseInt(m.getMessageTTL()));
							
							c.save();
							showNotification("You have a new contact request.","Peltania",NOTIFY_CONTACT_ADD,null);
						}else{
							c.setStatus(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST);
							c.update();
							showNotification("You have a new contact request from "+m.getFromName(),"Peltania",NOTIFY_CONTACT_ADD,null);
						}
						
				}
				
				if(m.getAction().toUpperCase().equals("CONTACTACCEPT")){
					
					Log.d(LOG, "processPacket() --> creating notification...");
					
						Contact c = Contact.findByJID(m.getFrom());
						
						// An accept from a sender not stored locally is dropped with no
						// notification.
						if(c != null){
							c.setStatus(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
							c.update();
							showNotification(c.getDisplayName()+" accepted your contact request.","Peltania",NOTIFY_CONTACT_ACCEPT,null);
						}
				}		
				
				// Needs a non-empty sender, since deleteFor removes messages by that JID.
				if(m.getAction().toUpperCase().equals("CLEARCONVO") && !m.getFrom().isEmpty()){
					// delete all outgoing too for this JID
					ChatMessage.deleteFor(m.getFrom(), true);
				}
					
				if(m.getAction().toUpperCase().equals("READMSG")){
					Log.d(LOG, "processPacket() --> READMSG, calling UPDATE");
					// Marks the local message named by the response ID as read; the next block
					// does the same for delivery receipts.
					ChatMessage.setMessageRead(m.getResponseToID());
				}
				
				if(m.getAction().toUpperCase().equals("RECEIVEDMSG")){
					Log.d(LOG, "processPacket() --> RECEIVEDMSG, calling UPDATE");
					ChatMessage.setMessageReceived(m.getResponseToID());
				}
					
				// A null body counts as length 0, so messages without a body skip the text branch
				// below.
				String body = m.getBody();
				int bodyLength = 0;
				if(body == null)
					bodyLength = 0;
				else
					bodyLength = body.length();
				
				// process chat messages
				if((m.getType() == PTMessage.Type.chat) &&
						(bodyLength > 0) &&
						isInteger(m.getMessageTTL()) &&
						(Contact.findByJID(m.getFrom()) != null)){
					
					Log.d(LOG, "processPacket() --> creating CHAT MESSAGE notification...");
					
					// Senders with no stored contact never reach this point, so chat from unknown
					// JIDs is discarded; the contact's in-conversation flag is set and updated
					// only when it was false.
					Contact c = Contact.findByJID(m.getFrom());
					if(!c.getInConversation()){
						c.setInConversation(true);
						c.update();
					}
					// Records the sender and message kind in shared static fields of Peltania for
					// other code to read.
					Peltania.c = c;
					Peltania.hasNewChatMessage = true;
					Peltania.isPictureMessage = false;
					Peltania.hasNewTextMessage = true;
					
					ChatMessage cm = new ChatMessage();
					cm.setMessageId(m.getMessageID());
					cm.setFromJID(m.getFrom());
					cm.setToJID(m.getTo());
					cm.setTextMessage(m.getBody());
					cm.setPicture(null);
					
					try {
						cm.setMessageSendTime(Peltania.XMLDateFormat.parse(m.getMessageSendTime()).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// The TTL's sign carries a flag: a negative value sets expAftRead to 1 and its
					// magnitude becomes expiresIn. Example: a TTL of "-300" gives expAftRead 1 and
					// expiresIn 300, while "300" leaves expAftRead unset with expiresIn 300.
					int expiresIn = Integer.parseInt(m.getMessageTTL());
													
					if(expiresIn < 0){
						cm.setExpAftRead(1);
						expiresIn *= -1;
					}
					
					cm.setExpiresIn(expiresIn);
							
							
					// When the magnitude equals TIME_INDICATING_DELETE_WHEN_READ, dwr is set to 2
					// and the lifetime is replaced by MESSAGE_DELETE_AFTER_READ_TIME.
					if(expiresIn == Peltania.TIME_INDICATING_DELETE_WHEN_READ){
						cm.setDwr(2);
						cm.setExpiresIn(Peltania.MESSAGE_DELETE_AFTER_READ_TIME);
					}
					
					cm.save();
					
					showNotification("You have a new message","Peltania",NOTIFY_CHAT,c);
					
					sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
					
					Log.d(LOG, "processPacket() --> Calling sendReceivedMessage..");
					
					// Saves first, then notifies and broadcasts, then sends a receipt back to the
					// sender carrying this message's ID.
					sendReceivedMessage(cm.getFromJID(), cm.getMessageId());
				}
				// process picture messages
				if((m.getType() == PTMessage.Type.chat) &&
						(!(m.getImageRefID().equals("0"))) &&
						isInteger(m.getImageRefID()) &&
						isInteger(m.getMessageTTL()) &&
						(Contact.findByJID(m.getFrom()) != null)){
					
					// Runs for chat messages from a known sender whose image reference is a
					// non-zero integer and whose TTL is an integer, independently of the text
					// branch above.
					Log.d(LOG, "processPacket() --> creating CHAT PICTURE MESSAGE notification...");
					
					Contact c = Contact.findByJID(m.getFrom());
					if(!c.getInConversation()){
						c.setInConversation(true);
						c.update();
					}
					Peltania.c = c;
					Peltania.hasNewChatMessage = true;
					Peltania.isPictureMessage = true;
					Peltania.hasNewPicMessage = true;
					// get the image
					
					Bitmap image = PTAPI.getInstance().downloadImage(m.getImageRefID());
					
					// create a message with the image in it
					ChatMessage cm = new ChatMessage();
					// Stores the bitmap fetched through PTAPI on this listener thread, with empty
					// text in place of a body.
					cm.setMessageId(m.getMessageID());
					cm.setFromJID(m.getFrom());
					cm.setToJID(m.getTo());
					cm.setTextMessage("");
					cm.setPicture(image);
					
					// The picture ID is the same reference used for the download, already checked
					// by isInteger.
					cm.setPictureId(Integer.parseInt(m.getImageRefID()));
					
					try {
						cm.setMessageSendTime(Peltania.XMLDateFormat.parse(m.getMessageSendTime()).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					int expiresIn = Integer.parseInt(m.getMessageTTL());
													
					if(expiresIn < 0){
						cm.setExpAftRead(1);
						expiresIn *= -1;
					}
					
					cm.setExpiresIn(expiresIn);
							
					
					// Same delete-when-read handling as for text, except that the lifetime becomes
					// a fixed 30 rather than MESSAGE_DELETE_AFTER_READ_TIME.
					if(expiresIn == Peltania.TIME_INDICATING_DELETE_WHEN_READ){
						cm.setDwr(2);
						cm.setExpiresIn(30);
					}
					
					cm.save();
					
					showNotification("You have a new message","Peltania",NOTIFY_CHAT_PICTURE,c);
					
					sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
					
					Log.d(LOG, "processPacket() --> Calling sendReceivedMessage..");
					
					sendReceivedMessage(cm.getFromJID(), cm.getMessageId());
				}
						
			}
				
		}
	}
	
	/**
	 * Maps the label to Peltania.lastStatusCode before broadcasting it under MESSAGE, so code that
	 * missed the broadcast can read the last state; an unknown label leaves the code unchanged but
	 * is still broadcast.
	 */
	private void broadcastStatusMessage(String status){
		Intent intent = new Intent(UPDATE_STATUS_BAR);
		intent.putExtra("MESSAGE", status);
		
		if(status.equals(STATUS_CONNECTED))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_CONNECTED;
		
		if(status.equals(STATUS_DISCONNECTED))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_DISCONNECTED;
		
		if(status.equals(STATUS_CONNECTING))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_CONNECTING;
		
		if(status.equals(STATUS_RECONNECTING))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_RECONNECTING;
        
        sendBroadcast(intent);
	}
	
	/**
	 * Accepts only what Integer.parseInt parses: "12" and "-300" pass, while null, "1.5", " 3" and
	 * "3000000000" (beyond int range) fail.
	 */
	private static boolean isInteger(String value){
		if(value == null)
			return false;
		try{
			Integer.parseInt(value);
			return true;
		}catch(NumberFormatException e){
			Log.d(LOG, "isInteger() --> not a number: "+value);
			return false;
		}
	}
	
	/**
	 * Accepts every packet, leaving all filtering to processPacket's instanceof checks.
	 */
	private PacketFilter packetFilter = new PacketFilter(){

		@Override
		public boolean accept(Packet packet) {
			return true;
		}};
		
	// check to see every so often if the connection is still alive
	private PingFailedListener pingFailedListener = new PingFailedListener(){
		@Override
		public void pingFailed() {
			// A failed ping only updates the status; reconnecting is left to the recurring task
			// and Smack's reconnection.
			Log.d(LOG, "pingFailed()!");
			broadcastStatusMessage(STATUS_DISCONNECTED);
		}};
	
	/**
	 * When not connected, it connects instead, and connectToXMPPServer calls back here after a
	 * successful connect, so listeners are added only to a live connection; each successful
	 * connect adds them again.
	 */
	private void addListeners(){
		
		Log.d(LOG, "addListeners()");
		
		if(!xmppConnection.isConnected()){
			connectToXMPPServer();
		}else{
			try{
				// Ping setup is best effort: any exception here is logged, and the connection and
				// packet listeners are still added.
				pingManager = PingManager.getInstanceFor(xmppConnection);
			
				if (pingManager != null)  {
					pingManager.setPingIntervall(Peltania.PING_INTERVAL);
					pingManager.registerPingFailedListener(pingFailedListener);
				}
			}catch(Exception e){
				Log.d(LOG, "addListeners() --> error with ping manager");
			}
			
			xmppConnection.addConnectionListener(xmppConnectionListener);
			xmppConnection.addPacketListener(xmppPackReceiveListener, packetFilter);
		}
	}	
		
	/**
	 * Returns true only if connect() succeeded. The status reads connected as soon as the
	 * connection is established, before any login, and every failure shows connecting.
	 */
	private boolean connectToXMPPServer(){
		
		Log.d(LOG, "connectToXMPPServer()");
		
		boolean connected = false;
		
		if(Peltania.getInstance().isNetworkAvailable()){
		
			try{
				// Puts the PLAIN mechanism first in Smack's SASL preference list before
				// connecting.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
				
				xmppConnection.connect();
				broadcastStatusMessage(STATUS_CONNECTED);
				addListeners();
				connected = true;
				
			}catch(XMPPException e){
				Log.e(LOG, "connectToXMPPServer() --> XMPPException = "+e.getMessage());
				broadcastStatusMessage(STATUS_CONNECTING);
			}
		}else{
			broadcastStatusMessage(STATUS_CONNECTING);
		}
		
		return connected;
	}	
	
	/**
	 * Uses the credentials stored in Peltania and returns false at once without a network. It
	 * connects directly rather than through connectToXMPPServer, so this path does not call
	 * addListeners, and it skips the login when already authenticated.
	 */
	public boolean loginToXMPPServer() {
		
		boolean loggedIn = false;
		
		Log.d(LOG, "loginToXMPPServer()");
		
		if(Peltania.getInstance().isNetworkAvailable()){
			
			if(!xmppConnection.isConnected()){
				try {
					xmppConnection.connect();
				} catch (XMPPException e) {
					Log.d(LOG, "loginToXMPPServer() --> connect() --> XMPPException = "+e.getMessage());
					return loggedIn;
				}
			}
			
			if(!xmppConnection.isAuthenticated()){
				Log.d(LOG, "loginToXMPPServer() --> Logging In");
				loggedIn = loginToXMPPServer(Peltania.getInstance().getPlainJID(), Peltania.getInstance().getPWD());
			}else{
				Log.d(LOG, "loginToXMPPServer() --> Already Logged In");
				broadcastStatusMessage(STATUS_CONNECTED);
				loggedIn = true;
			}
		}
		
		return loggedIn;
	}
	
	/**
	 * After login, attaches the chat listener and the roster listener and sets manual subscription
	 * mode, so subscription requests are not answered automatically. Returns true only when all of
	 * these steps succeed; an XMPPException or IllegalStateException shows disconnected.
	 */
	public boolean loginToXMPPServer(String userName, String password) {		
		
		Log.d(LOG, "loginToXMPPServer()");
		
		boolean loggedIn = false;
		
		if(!xmppConnection.isConnected()){
			connectToXMPPServer();
		}
			
		try {
			Log.d(LOG, "loginToXMPPServer() --> trying login()");
			xmppConnection.login(userName, password, Peltania.XMPP_SERVER_RESOURCE);
			if(xmppConnection.isAuthenticated())
				broadcastStatusMessage(STATUS_CONNECTED);
			
			xmppConnection.getChatManager().addChatListener(xmppChatListener);			
						      			
			// set up the roster stuff			
			roster = xmppConnection.getRoster();
			roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
			roster.addRosterListener(xmppRosterListener);
			
			Log.d(LOG, "loginToXMPPServer() --> xmppConnection.isAuthenticated() = "+xmppConnection.isAuthenticated());
			
			loggedIn = true;
			broadcastStatusMessage(STATUS_CONNECTED);
			
		} catch (XMPPException | IllegalStateException e) {
			// IllegalStateException: the connection is not connected (offline, or connect failed)
			Log.d(LOG, "loginToXMPPServer() --> "+e.getClass().getSimpleName()+" = "+e.getMessage());
			broadcastStatusMessage(STATUS_DISCONNECTED);
			loggedIn = false;
		}		
		
		return loggedIn;
	}		
	
	/**
	 * If no connection exists yet, setupXMPP builds one, which also tries to connect and log in;
	 * otherwise an unconnected connection is connected here. Connect failures are only logged,
	 * account creation is tried anyway, and true means createAccount succeeded.
	 */
	public boolean registerWithXMPPServer(String userName, String password){
		
		Log.d(LOG, "registerWithXMPPServer()");
		
		if((xmppConnection != null || setupXMPP()) && !xmppConnection.isConnected())
			try {
				xmppConnection.connect();
			} catch (XMPPException e) {
				Log.d(LOG, "registerWithXMPPServer() --> Exception = "+e.getMessage());
			}catch(Exception e){
				Log.d(LOG, "registerWithXMPPServer() --> Exception = "+e.getMessage());
			}
		
		try{
			AccountManager accountManager = new AccountManager(xmppConnection);
			accountManager.createAccount(userName, password);
			return true;
		}catch(XMPPException e){
			Log.d(LOG, "registerWithXMPPServer() --> Exception = "+e.getMessage());
		}catch(Exception e){
			Log.d(LOG, "registerWithXMPPServer() --> Exception = "+e.getMessage());
		}
		return false;
	}		
	
	
	/**
	 * Sends a delivery receipt whose return message ID has the form receivedMsg+, the sender's JID
	 * before '@', an underscore, then the message ID; for "x@y" and "7" that is "receivedMsg+x_7".
	 * Image reference "0" and no body keep the receiver's chat and picture branches from storing
	 * it.
	 */
	private void sendReceivedMessage(String fromJID, String fromMessageId) {
        Log.d(LOG, "sendReceivedMessage");
        PTMessage msgReceived = new PTMessage();
        msgReceived.setTo(fromJID);
        msgReceived.setFrom(Peltania.getInstance().getJID());
        msgReceived.setReturnMessageID("receivedMsg+" + fromJID.split("@")[0] + "_" + fromMessageId);
        msgReceived.setType(PTMessage.Type.chat);
        msgReceived.setImageRefID("0");
        msgReceived.setMessageTTL(Integer.toString(Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP)));
        msgReceived.setMessageSendTime( Peltania.XMLDateFormat.format(new Date()) );
        sendXMPPPacket(msgReceived);
	}
	
	/**
	 * Same packet shape as sendReceivedMessage with the readMsg+ prefix, and public so callers
	 * outside the service can send it.
	 */
	public void sendReadMessage(String fromJID, String fromMessageId) {
        Log.d(LOG, "sendReadMessage");
        PTMessage msgRead = new PTMessage();
        msgRead.setTo(fromJID);
        msgRead.setFrom(Peltania.getInstance().getJID());
        msgRead.setReturnMessageID("readMsg+" + fromJID.split("@")[0] + "_" + fromMessageId);
        msgRead.setType(PTMessage.Type.chat);
        msgRead.setImageRefID("0");
        msgRead.setMessageTTL(Integer.toString(Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP)));
        msgRead.setMessageSendTime( Peltania.XMLDateFormat.format(new Date()) );
        sendXMPPPacket(msgRead);
	}
	
	/**
	 * Sends an invite as a chat PTMessage to contactName plus JID_APPEND, identified as
	 * contactInvite+ and the own JID, with yourName passed alongside and lifeSpan as the TTL. The
	 * send time uses its own pattern rather than Peltania.XMLDateFormat.
	 */
	public void addContactToXMPPRoster(String contactName, String nickName, String[] groupArray, String yourName, String lifeSpan ){
		Log.d(LOG, "addContactToXMPPRoster()");		

		if(!xmppConnection.isAuthenticated()){
			loginToXMPPServer(Peltania.getInstance().getPlainJID(), Peltania.getInstance().getPWD());
		}
		
		String contactJid = contactName + Peltania.JID_APPEND;	
		String userJid = Peltania.getInstance().getJID();
	
            Log.d(LOG, "addContactToXMPPRoster() --> attempting subscription");
	
            // Send Contact Invite Message
            PTMessage subme = new PTMessage();
            subme.setType(PTMessage.Type.chat);
            subme.setTo(contactJid);
            subme.setMessageID("contactInvite+" + userJid, yourName);
            subme.setImageRefID("0");
            subme.setMessageTTL(lifeSpan);

            // Use a SimpleDateFormat object to ensure that date is in proper format
            SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
            Date now = new Date();
            subme.setMessageSendTime(df.format(now));
            sendXMPPPacket(subme);
		
	
	}
	
	/**
	 * contactName is used as the JID exactly as given, without JID_APPEND; accept chooses
	 * contactAccept+ or contactReject+ in front of the own JID, and the TTL is the user's
	 * PREFS_MESSAGE_EXP setting.
	 */
	public void acceptInvite(String contactName, String[] groupArray, boolean accept){
		Log.d(LOG, "acceptInvite()");		

		if(!xmppConnection.isAuthenticated()){
			loginToXMPPServer(Peltania.getInstance().getPlainJID(), Peltania.getInstance().getPWD());
		}

		String userJid = Peltania.getInstance().getJID();
	
            Log.d(LOG, "acceptInvite() --> attempting subscription");
	
            // Send Contact Accept/Reject Message
            PTMessage subme = new PTMessage();
            subme.setType(PTMessage.Type.chat);
            subme.setTo(contactName);
            if(accept)
            	subme.setMessageID("contactAccept+" + userJid);
            else
            	subme.setMessageID("contactReject+" + userJid);
            subme.setImageRefID("0");
            subme.setMessageTTL(Integer.toString(Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP)));

            // Use a SimpleDateFormat object to ensure that date is in proper format
            SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
            Date now = new Date();
            subme.setMessageSendTime(df.format(now));
            sendXMPPPacket(subme);
			
		
		
	}
	
	/**
	 * Connecting first through connectToXMPPServer registers the listeners; only the login result
	 * is returned, while a failed connect shows only in status broadcasts.
	 */
	public Boolean connectAndLogin(String userName, String password){
		Log.d(LOG, "connectAndLogin()");
		
		connectToXMPPServer();
		return loginToXMPPServer(userName, password);
	}

    /**
     * Asks the peer to clear the conversation, using the fixed return message ID clearConvo and a
     * fixed TTL string; like receipts, it carries image reference "0" and no body.
     */
    public void sendClearRequest(String JID) {
        Log.d(LOG, "sendClearRequest");
        PTMessage msgClearConvo = new PTMessage();
        msgClearConvo.setTo(JID);
        msgClearConvo.setFrom(Peltania.getInstance().getJID());
        msgClearConvo.setReturnMessageID("clearConvo");
        msgClearConvo.setType(PTMessage.Type.chat);
        msgClearConvo.setImageRefID("0");
        msgClearConvo.setMessageTTL("864000");
        msgClearConvo.setMessageSendTime( Peltania.XMLDateFormat.format(new Date()) );
        Log.d(LOG, "sendClearRequest --> packet = " + msgClearConvo.toXML());
        sendXMPPPacket(msgClearConvo);
    	
    }
    /**
     * stopSelf ends the service, after which the system calls onDestroy to stop the scheduler and
     * disconnect.
     */
    public void shutdown(){
    	stopSelf();
    }

}
