/*
 * Holds process-wide state for the app. The Application subclass records itself in a static
 * instance, so static accessors and other classes can reach preferences, the database and the
 * bound PTService. All preferences live in one private SharedPreferences file. Several string
 * settings pass through encrypt/decrypt with an AES key that onCreate loads or creates through
 * setupEncryption, so that call must run before any encrypted getter or setter. The service is
 * bound lazily on the first getService call. A two-second timer started on activity transitions
 * unbinds and shuts down the service unless stopActivityTransitionTimer cancels it first.
 */
package com.peltania.droid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.peltania.droid.activities.ContactList;
import com.peltania.droid.activities.Conversations;
import com.peltania.droid.activities.FullScreenView;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTDatabase;
import com.peltania.droid.model.enums.MessageLifeSpan;
import com.peltania.droid.service.PTService;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class Peltania extends Application
{
	private static String LOG = "Peltania";
	
    public static final String PREFS_FILE = "peltania.xml";
    public static final String PREFS_JID = "ptjid";
    public static final String PREFS_PASSWORD = "ptpw";
    public static final String PREFS_PIN = "ptpin";
    public static final String PREFS_NOTIFICATION_TONE = "tone";
    public static final String PREFS_NOTIFICATION_VIBRATE = "vibrate";
    public static final String PREFS_REQUIRE_LOGIN = "req_login";
    public static final String PREFS_REGISTERED = "registered";
    public static final String PREFS_SHOW_EXP_MSG = "show_exp_msg";
    public static final String PREFS_CONFIRMATION_MSG = "confirm_texting";
    public static final String PREFS_SHOW_STATUS_BAR = "show_status";
    public static final String PREFS_APP_OPEN = "app_open";
    public static final String PREFS_MESSAGE_EXP = "msg_exp";
    public static final String PREFS_PRIVATE_PASSWORD = "ptPpw";
    public static final String PREFS_EXP_AFTER_READ = "exp_after_read";
    public static final String PREFS_SKS_LOCAL = "sks_local";
    public static final String PREFS_APP_VERSION = "app_version";
    public static final String PREFS_DEVICE_ID = "device_id";
    public static final String PREFS_DISPLAY_NAME = "display_name";
    public static final String PREFS_PHONE = "phone";
    public static final String PREFS_EMAIL = "user_email";
    
    public static final String PREFS_GCM_REG_ID = "gcm_reg_id";
    
    /**
     * getJID appends this suffix and getPlainJID checks for it; getPlainJID then cuts at the first
     * '@', so a stored value carrying the suffix is reduced to the part before it.
     */
    public static final String JID_APPEND = "@msghub.example/MobileApp";
    public static final String XMPP_SERVER_RESOURCE = "MobileApp";
    
    /**
     * Computed as 30 * 1000 = 30000.
     */
    public static final int PING_INTERVAL = 30 * 1000;   
    
    /**
     * SQLDateFormat has no zone field, while XMLDateFormat adds milliseconds (SSS) and a numeric
     * zone offset (Z).
     */
    public static final SimpleDateFormat SQLDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat XMLDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    public static String lastActivity = "";
    public static String lastStatus = "";
    public static boolean goingToCamera = false;
    public static boolean hasNewChatMessage = false;
    public static boolean hasNewTextMessage = false;
    public static boolean hasNewPicMessage = false;

    public static double IMAGE_RESIZE_TARGET = 512.0;
    
    public static int COMM_STATUS_DISCONNECTED = 7000;
    public static int COMM_STATUS_CONNECTING = 7001;
    public static int COMM_STATUS_RECONNECTING = 7002;
    public static int COMM_STATUS_CONNECTED = 7100;

    /**
     * Starts as COMM_STATUS_DISCONNECTED until other code assigns a new status.
     */
    public static int lastStatusCode = COMM_STATUS_DISCONNECTED;
    
    public static int MIN_PASS_LENGTH = 7;
    public static int MIN_SECURITY_ANSWER_LENGTH = 4;
    public static int MAX_SECURITY_ANSWER_LENGTH = 45;
    public static int CONTACT_HIGHLIGHT_PERIOD = 6;
    public static int TIME_INDICATING_DELETE_WHEN_READ = 1;
    public static int DEFAULT_MESSAGE_TTL_IN_SECONDS = 60;
    /**
     * (60 * 60) * 24 = 86400 seconds, one day.
     */
    public static int DEFAULT_CONTACT_REQUEST_TTL_IN_SECONDS = (60 * 60) * 24;
    
    public static double FULL_VOLUME = 1;
    public static int MESSAGE_DELETE_AFTER_READ_TIME = 15;
    public static int BLINK_REPEAT_AMOUNT = 5;
    
    public static String DELETE_WHEN_READ_LABEL = "Delete when read";

    public static String BOOL_YES_RESPONSE = "YES";
    public static String BOOL_NO_RESPONSE = "NO";
    
    public static int BOOL_YES_RESPONSE_SERVER = 1;
    public static int BOOL_NO_RESPONSE_SERVER = 0;

    public static String BASE_WEB_URL_PREFIX = "https://msghub.example";
    
    public static String PUBLIC_KEY = "21122112121211212";
    
    public static int NOT_AUTHORIZED_ERROR = 401;
    
    public static String XMPP_SERVER_URL = "msghub.example";
    public static int XMPP_SERVER_PORT = 5222;
    public static Boolean USE_SSL_FOR_XMPP_CONNECTIONS = false;
    
    public static boolean isPictureMessage = false;
    
    public static boolean isGCM = false;
    
    public static int currentFullScreenPictureId = -1;
    
    private SharedPreferences prefs;
    
    private PTService ptService;
    
    public PTDatabase db;
    
    public static Contact c;
    
    /**
     * AES key shared by every encrypt and decrypt method; it stays null if setupEncryption fails,
     * and Cipher.init then throws for all of them.
     */
    SecretKeySpec sks = null;
    
    // for android service
    private boolean mIsBound;
    
    /**
     * Set by the constructor, so it points at the framework-created Application once the process
     * starts.
     */
    private static Peltania instance;
    
    /**
     * Becomes true only when the transition timer fires, which happens after
     * MAX_ACTIVITY_TRANSITION_TIME_MS (2000 ms) with no stopActivityTransitionTimer call;
     * stopActivityTransitionTimer resets it to false.
     */
    public boolean wasInBackground = false;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    
    private boolean privateMode = false;
    
    public static FullScreenView fullScreenActivity = null;
    public static ContactList contactList = null;
    public static Conversations conversations = null;
    
    /**
     * Recording this here is what lets getInstance and getContext return the running Application
     * without needing a Context argument.
     */
    public Peltania() {
    	instance = this;
    }
    
    /**
     * Returns null on the first call, because binding is asynchronous and ptService is set only in
     * onServiceConnected; callers must tolerate null until the connection arrives.
     */
    public PTService getService() {
    	if (ptService == null && !mIsBound)
    		doBindService();
    	return ptService;
    }
    
    public boolean getPrivateMode() {
    	return privateMode;
    }
    
    public void setPrivateMode(boolean privMode) {
    	privateMode = privMode;
	}
   
 	/**
 	 * setupEncryption runs first so the key exists before any code reads encrypted preferences;
 	 * the static fields c and isPictureMessage are then reset.
 	 */
 	public void onCreate() {
 		super.onCreate();
 		
 		Log.d("Peltania","onCreate()");
 		
 		setupEncryption();
 		
        c = null;
        isPictureMessage = false;

        db = PTDatabase.getInstance();
        
 	}
 	
	// bind android service
	  public void doBindService() {
		  Log.d(LOG, "Peltania --> " + "bindService()");
		  // BIND_AUTO_CREATE creates the service if needed, and startService also starts it, so
		  // the service keeps running on its own after unbindService.
		  bindService(new Intent(this, PTService.class), mConnection, Context.BIND_AUTO_CREATE);
		  getApplicationContext().startService(new Intent(getApplicationContext(), PTService.class));
		  // Set at once rather than in onServiceConnected, so getService won't bind a second time
		  // while the connection is still pending.
		  mIsBound = true;		    
	  }
    
	  public void doUnbindService() {
		  // The guard keeps unbindService from being called on a connection that isn't bound,
		  // which Android rejects with IllegalArgumentException.
		  if (mIsBound) {
			  unbindService(mConnection);
			  mIsBound = false;
		  }
	  }
	 
	  private ServiceConnection mConnection = new ServiceConnection() {
		  public void onServiceConnected(ComponentName className, IBinder service) {
			  Log.d(LOG, "onServiceConnected()");
			  	        	
			  // Expects the binder to be a PTService.LocalBinder; any other binder type causes a
			  // ClassCastException.
			  ptService = ((PTService.LocalBinder)service).getService();
		  }
	 	
		  public void onServiceDisconnected(ComponentName className) {
			  // mIsBound stays true here, so getService returns null without rebinding until
			  // doUnbindService clears the flag.
			  ptService = null;
		  }
	  };	

	  /**
	   * Returns the instance recorded by the constructor and constructs a new one only if none
	   * exists yet.
	   */
	  public static Peltania getInstance()
	  {
	      if (instance == null)
	      {
	          instance = new Peltania();
	      }
	      
	      return instance;
	  }
	  

	  /**
	   * Returns null if it is called before any Peltania has been constructed.
	   */
	  public static Context getContext()
	  {
	      return instance;
	  }

	  /**
	   * Returns null when the key is absent. The SharedPreferences object is fetched again on
	   * every call and cached in prefs.
	   */
	  public String getPref(String key)
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	      return prefs.getString(key, null);
	  }

	  public void savePref(String key, String value)
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

	      // commit writes synchronously on the calling thread.
	      prefs.edit().putString(key, value).commit();
	  }

	  public void saveIntPref(String key, int value)
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

	      prefs.edit().putInt(key, value).commit();
	  }

	  public int getIntPref(String key)
	  {
		  prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		  // Yields 0 both for a missing key and when getInt throws, for example a
		  // ClassCastException when the key holds a non-int value.
		  int retVal = 0;
		  try
		  {
			  retVal = prefs.getInt(key, 0);
		  }
		  catch (Exception ex)
		  {
			  
		  }
		  
		  return retVal;
	  }

	  public Boolean getBoolPref(String key)
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	      
	      // A missing key reads as false.
	      return prefs.getBoolean(key, false);
	  }
	  
	  public void saveBoolPref(String key, Boolean value)
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

	      prefs.edit().putBoolean(key, value).commit();
	  }

	  public String getJID()
	  {

		  // return user's XMPP JID
		  String rawJID = getPref(PREFS_JID);
		  // Throws NullPointerException if no JID has been saved, since getPref then returns null.
		  // A stored "abc" becomes "abc" plus JID_APPEND, and a value already carrying the suffix
		  // is returned unchanged.
		  if (!rawJID.contains(JID_APPEND))
			  return rawJID + JID_APPEND;
		  else
			  return rawJID;

	  }

	  /**
	   * Returns an empty string rather than null when the value is missing or cannot be decrypted,
	   * because any Throwable from decrypt is caught and leaves the empty default.
	   */
	  public String getPWD()
	  {
		  String decrypted = "";
		  String enc = getPref(PREFS_PASSWORD);
		  try {
			  decrypted = decrypt(enc);
		  }
		  catch (Throwable ex)
		  {
			  ex.printStackTrace();
		  }
		  	
		  return decrypted;
		  
	  }

	  /**
	   * If encryption throws, nothing is saved and the previously stored value stays.
	   */
	  public void savePWD(String pwd)
	  {
		  
	      try {
			String enc = encrypt(pwd);
	      	savePref(PREFS_PASSWORD, enc);
		  }
		  catch (Throwable ex)
		  {
			  ex.printStackTrace();
		  }
	      

	  }

	  /**
	   * Works the same way as getPWD: decrypts the stored value, or returns "" if it is missing or
	   * undecryptable.
	   */
	  public String getEmail()
	  {
		  String decrypted = "";
		  String enc = getPref(PREFS_EMAIL);
		  try {
              decrypted = decrypt(enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }
          
          return decrypted;
		  
	  }

      /**
       * Works the same way as savePWD: it stores the encrypted value, or stores nothing if
       * encryption fails.
       */
      public void saveEmail(String email)
      {

          try {
              String enc = encrypt(email);
              savePref(PREFS_EMAIL, enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }


      }
      
      /**
       * Works the same way as getPWD: decrypts the stored value, or returns "" if it is missing or
       * undecryptable.
       */
      public String getDisplayName()
      {
          String decrypted = "";
          String enc = getPref(PREFS_DISPLAY_NAME);
          try {
              decrypted = decrypt(enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }
          
          return decrypted;
          
      }

      /**
       * Works the same way as savePWD: it stores the encrypted value, or stores nothing if
       * encryption fails.
       */
      public void saveDisplayName(String dispName)
      {

          try {
              String enc = encrypt(dispName);
              savePref(PREFS_DISPLAY_NAME, enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }


      }
      
      /**
       * Works the same way as getPWD: decrypts the stored value, or returns "" if it is missing or
       * undecryptable.
       */
      public String getPhone()
      {
          String decrypted = "";
          String enc = getPref(PREFS_PHONE);
          try {
              decrypted = decrypt(enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }
          
          return decrypted;
          
      }

      /**
       * Works the same way as savePWD: it stores the encrypted value, or stores nothing if
       * encryption fails.
       */
      public void savePhone(String phone)
      {

          try {
              String enc = encrypt(phone);
              savePref(PREFS_PHONE, enc);
          }
          catch (Throwable ex)
          {
              ex.printStackTrace();
          }


      }
	  
	  /**
	   * Read as plain text with no decrypt step, unlike the password; returns null if nothing was
	   * saved.
	   */
	  public String getPIN()
	  {

		  String rawPin = getPref(PREFS_PIN);
		  return rawPin;


	  }
	  
	  public String getPlainJID()
	  {
		  String rawJID = getPref(PREFS_JID);
		  // Cuts at the first '@' only when the full suffix is present, so "abc" plus JID_APPEND
		  // gives "abc". Throws NullPointerException when no JID is stored.
		  if (rawJID.contains(JID_APPEND))
		  {
			  int apIndex = rawJID.indexOf("@");
			  return rawJID.substring(0, apIndex);
		  }
		  else
			  return rawJID;
	  }

	  /**
	   * Overwrites any existing values for these keys in one commit. Message expiry is stored as
	   * the seconds value of MessageLifeSpan.TWO_MINUTES.
	   */
	  public void createDefaultSettings()
	  {
	      prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	      
	      SharedPreferences.Editor editor = prefs.edit();

	      editor.putInt(PREFS_MESSAGE_EXP, MessageLifeSpan.TWO_MINUTES.seconds());
	      editor.putBoolean(PREFS_NOTIFICATION_TONE, true);
	      editor.putBoolean(PREFS_NOTIFICATION_VIBRATE, true);
	      editor.putBoolean(PREFS_REQUIRE_LOGIN, false);
	      editor.putBoolean(PREFS_SHOW_EXP_MSG, false);
	      editor.putBoolean(PREFS_CONFIRMATION_MSG, false);
	      editor.putBoolean(PREFS_SHOW_STATUS_BAR, false);
	      editor.putBoolean(PREFS_APP_OPEN, true);
          editor.putBoolean(PREFS_EXP_AFTER_READ, false);
	      
	      editor.commit();
	  }
	  
	  /**
	   * Returns false when there is no active network, or when the active network is not yet
	   * connected.
	   */
	  public boolean isNetworkAvailable() {
	      ConnectivityManager connectivityManager 
	            = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	  }
	  
	  // ROT13 of the letters in msg
	  public static String convert(String msg)
	  {
		  String convString;
		  
		   StringBuilder retVal = new StringBuilder();
		   char     ch;
		   
		  // Characters that aren't ASCII letters pass through unchanged. Applying convert twice
		  // gives back the input, since 13 + 13 = 26. Example: 'N' (78) + 13 = 91 > 'Z' (90), so
		  // 26 is subtracted, giving 65 = 'A'.
		  for (char ch2 : msg.toCharArray()) {
		       ch = ch2;
		  
		       if (ch >= 'A' && ch <= 'Z') {
		           ch += 13;
		           if (ch > 'Z') {
		               ch -= 26;
		           }
		       }
		       else if (ch >= 'a' && ch <= 'z') {
		           ch += 13;
		           if (ch > 'z') {
		               ch -= 26;
		           }
		       }
		    
		       retVal.append(ch);
		   }
		   convString = retVal.toString();
		   
		   return convString;
	  }
	  
	  /**
	   * Cancelling the previous timer first means only the latest call can fire. If
	   * stopActivityTransitionTimer isn't called within 2000 ms, the task runs on the Timer's own
	   * thread, not the main thread.
	   */
	  public void startActivityTransitionTimer() {
	        if (this.mActivityTransitionTimer != null) {
	            this.mActivityTransitionTimer.cancel();
	        }
	        this.mActivityTransitionTimer = new Timer();
	        this.mActivityTransitionTimerTask = new TimerTask() {
	            public void run() {
	                wasInBackground = true;
	                
	                doUnbindService();
	                
	                // ptService may already be null if the service disconnected; doUnbindService
	                // does not clear it.
	                if (ptService != null)
	                	ptService.shutdown();
	            }
	        };

	        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
	                MAX_ACTIVITY_TRANSITION_TIME_MS);
	    }

	    /**
	     * Cancels both the pending task and its timer thread; when no timer was started, only
	     * wasInBackground is reset.
	     */
	    public void stopActivityTransitionTimer() {
	        if (this.mActivityTransitionTimerTask != null) {
	            this.mActivityTransitionTimerTask.cancel();
	        }

	        if (this.mActivityTransitionTimer != null) {
	            this.mActivityTransitionTimer.cancel();
	        }
	        
	        wasInBackground = false;
	    }
	    
	    /**
	     * On first run, generates a random 128-bit AES key and stores it Base64-encoded under
	     * PREFS_SKS_LOCAL. Later runs decode the stored key, so values encrypted earlier stay
	     * readable. On any failure only a log line is written and sks stays null.
	     */
	    private void setupEncryption()
	    {
	    	try {
	    	    if (getPref(Peltania.PREFS_SKS_LOCAL) == null)
	    	    {
		  			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		  			
		  			KeyGenerator kg = KeyGenerator.getInstance("AES");
		  			
		  			kg.init(128, sr);

					sks = new SecretKeySpec(kg.generateKey().getEncoded(), "AES");
					
	  	            // Base64.DEFAULT inserts line breaks, and decoding with DEFAULT accepts them,
	  	            // so the stored key round-trips.
	  	            String stringKey = Base64.encodeToString(sks.getEncoded(), Base64.DEFAULT);

	  	            // Store the string key into Shared Preferences
	  	            savePref(Peltania.PREFS_SKS_LOCAL, stringKey);
	      	    }
	      	    else
	      	    {
					byte[] encodedKey = Base64.decode(getPref(Peltania.PREFS_SKS_LOCAL), Base64.DEFAULT);
	      	        
					sks = new SecretKeySpec(encodedKey, "AES");
	      	    }
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e(LOG, "AES secret key spec error");
	    	}
	    }
	    
	    /**
	     * Uses the provider's default transformation for plain "AES", then Base64-encodes the
	     * ciphertext so it can be stored as a preference string. A null input or a missing key
	     * throws, and the callers catch that.
	     */
	    public String encrypt(String stringToEncrypt) throws Throwable {
	    	  Cipher cipher = Cipher.getInstance("AES");
	    	  cipher.init(Cipher.ENCRYPT_MODE, sks);
	    	    
	      	    // Get the encoded message as byte array
	  			byte[] encodedBytes = cipher.doFinal(stringToEncrypt.getBytes("UTF-8"));

	  			// Encode the byte array into string using Base64
	  			String encryptedText = new String(Base64.encode(encodedBytes, Base64.DEFAULT),"UTF-8"); 
	  			return encryptedText;
	    }
	    
	    /**
	     * Returns null instead of throwing when encryption fails; there is no Base64 step, because
	     * the result stays binary.
	     */
	    public byte[] encryptImage(byte[] inBytes)
	    {
	    	byte[] encodedBytes = null;
	    	
	    	try {
		    	  Cipher cipher = Cipher.getInstance("AES");
		    	  cipher.init(Cipher.ENCRYPT_MODE, sks);
		    	    
		      	    // Get the encoded message as byte array
		  			encodedBytes = cipher.doFinal(inBytes);
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e(LOG, "AES encryption error");
	    	}
	    	
	    	return encodedBytes;
	    }
	  
	    /**
	     * Reverses encrypt: Base64-decodes, then decrypts with sks. A null input or a missing key
	     * throws to the caller.
	     */
	    public String decrypt(String stringToDecrypt) throws Throwable {
		    byte[] inBytes = Base64.decode(stringToDecrypt, Base64.DEFAULT);
	    	
	    	Cipher cipher = Cipher.getInstance("AES");
	    	  cipher.init(Cipher.DECRYPT_MODE, sks);
	    	 
	    	    // Decode the encoded data with AES
	    	    byte[] decodedBytes = cipher.doFinal(inBytes);
	    	    
	    	    // Convert the decoded bytes to string
	    	    String outstring = new String(decodedBytes, "UTF-8");
	    	    return outstring;
	    }
	    
	    /**
	     * Returns null instead of throwing when decryption fails, so callers must check for null
	     * before using the bytes.
	     */
	    public byte[] decryptImage(byte[] inBytes)
	    {
	    	byte[] decodedBytes = null;
	    	
	    	try {
		    	Cipher cipher = Cipher.getInstance("AES");
		    	  cipher.init(Cipher.DECRYPT_MODE, sks);
		    	 
		    	    // Decode the encoded data with AES
		    	    decodedBytes = cipher.doFinal(inBytes);
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e(LOG, "AES decryption error");
	    	}
	    	
	    	return decodedBytes;
	    }
	    
}
