/*
 * Wraps the app's calls to the web service. Each endpoint method builds a URL from
 * Peltania.BASE_WEB_URL_PREFIX and a query string of URL-encoded values taken from the Peltania
 * singleton, passes it to makeAPICall, and usually parses the JSON reply. makeAPICall moves the
 * query string into a form-encoded POST body, sends it with a fresh client from
 * getThreadSafeClient, and reads the reply through convertStreamToString. It returns an empty
 * string on any failure. The URL field and the static params object are shared by all callers, and
 * push notifications run makeAPICall on an AsyncTask.
 */
package com.peltania.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.peltania.droid.Peltania;
import com.peltania.droid.model.ChatMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** PTAPI
 * An instance of this class can be created to allow for a reusable communication mechanism between the
 * app and the web service APIs
 */
public class PTAPI {

	private static String LOG = "PTAPI";
	/**
	 * Set by both getInstance and the constructor, so the most recently constructed PTAPI is the
	 * one getInstance returns.
	 */
	private static PTAPI instance;
	/**
	 * Overwritten by most endpoint methods just before their call. forgotPassword, uploadPhoto and
	 * downloadImage use a local variable of the same name instead.
	 */
	private String URL;
	
	// Stub to make sure that Smack initializes
    static 
    {
	    Log.d(LOG, "PTAPI --> static code()");
        try 
        {
            // Loading these Smack classes by name runs their static initializers as soon as PTAPI
            // is loaded. A failure is only logged and does not stop PTAPI from loading.
            Class.forName(ReconnectionManager.class.getName());
            Class.forName(ServiceDiscoveryManager.class.getName());
        } catch (ClassNotFoundException ex) 
	    {
			Log.e(LOG, "Class not initialized!");
        }

    }

	
    /** Constructor.
     * 
     */
	public PTAPI()
	{
		// Every construction replaces the shared static params with a fresh, empty
		// BasicHttpParams, which getThreadSafeClient then hands to each new client.
		params = new BasicHttpParams();
		instance = this;
	}
	
	/** getInstance()
	 * 
	 * @return instance of the object
	 */
	public static PTAPI getInstance()
	{
		if (instance == null)
		{
			// Created on first use. Later calls return the same object unless the constructor runs
			// again.
			instance = new PTAPI();
		}
		return instance;
	}
	

	// Common params object
	public static HttpParams params;

	// Encodes a single query string value as UTF-8
	private static String encodeParam(String value)
	{
		try
		{
			// String.valueOf turns a null value into the text "null", so encode never receives
			// null. For example, a missing push id is sent as push_id=null.
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by the JVM, so this only converts the checked exception to
			// an unchecked one for callers.
			throw new IllegalStateException(e);
		}
	}

	// Drops the query string (which carries PIN and password), for the request line and the log
	private static String withoutQuery(String url)
	{
		if (url == null)
		{
			return null;
		}
		int index = url.indexOf('?');
		// For example, "base/clients/push?jid=a&pin=1" becomes "base/clients/push". A URL with no
		// '?' is returned unchanged.
		return index > -1 ? url.substring(0, index) : url;
	}
  
	 /** makeAPICall
	 * Method to make an API call through HTTPPost
	 * @param String URL
	 * @param HTTPParams params
	 * @return String - Raw data output by the server
	 */
    public String makeAPICall(String URL, HttpParams params)
    {
    	Log.d(LOG, "makeAPICall() --> URL "+withoutQuery(URL));
        String returnValue = "";

		HttpEntity entity = null;
		// Per call, so calls on other threads (push) neither swap the request nor read this response
		HttpPost post_request = new HttpPost();
		HttpResponse response = null;
		// A new client is built for every call, and its connection manager is shut down at the
		// end, so no connections carry over between calls.
		DefaultHttpClient client = PTAPI.getThreadSafeClient();
				
		if (params != null) {
			Log.d(LOG, "makeAPICall() --> Setting Params..");
			// Only the push task passes non-null params. Every other caller leaves the request
			// with its default parameters.
			post_request.setParams(params);
		}
		try
		{
			// The query string (PIN, password, push id) goes in the form body, not in the URL
			if (URL.indexOf('?') > -1)
			{
				// Everything after the first '?' is posted as-is, so callers must URL-encode their
				// values first. For example, "…/regenerate_pin?jid=a&pin=1" posts the body
				// "jid=a&pin=1".
				StringEntity form = new StringEntity(URL.substring(URL.indexOf('?') + 1));
				form.setContentType("application/x-www-form-urlencoded");
				post_request.setEntity(form);
			}
			// A malformed URL throws here, before execute, which leaves response null.
			post_request.setURI(new URI(withoutQuery(URL)));
			Log.d(LOG, "makeAPICall() --> Calling Execute()");
			response = client.execute(post_request);
		}
		catch (URISyntaxException e) 
		{
			// Every failure is only logged. Response stays null, and the method falls through to
			// return "".
			Log.e(LOG, "makeAPICall() --> URISyntaxException --> URL " + withoutQuery(URL));			
		}
		catch (HttpResponseException e) 
		{
			Log.e(LOG, "makeAPICall() --> HttpResponseException --> URL " + withoutQuery(URL));			
		}
		catch (ClientProtocolException e)
		{
			Log.e(LOG, "makeAPICall() --> ClientProtocolException --> URL " + withoutQuery(URL));
		}
		catch (IOException e) 
		{
			Log.e(LOG, "makeAPICall() --> IOException --> URL " + withoutQuery(URL));
		}

		if (response != null)
		{
			// execute does not check the status code, so the body of an error reply is returned
			// just like a success body.
			entity = response.getEntity();
		}

		InputStream instream = null;

		try
		{
			if (entity != null)
			{
				instream = entity.getContent();
			}
		}	catch (IllegalStateException e) {
				Log.e(LOG, "makeAPICall() --> getContent() --> IllegalStateException --> entity = "+entity);
		}	catch (IOException e) {			
				Log.e(LOG, "makeAPICall() --> getContent() --> IOException --> entity = "+entity);
		}
		
		if (instream != null)
		{
			// When nothing could be read, callers get "", which their JSON parsing then rejects.
			returnValue = convertStreamToString(instream);
		}
		// This must come after the stream has been read, because the content is streamed over the
		// connection this manager owns.
		client.getConnectionManager().shutdown();
		
    	return returnValue;
    }

    
	/** convertStreamToString
	 * Converts Streams coming from the server to Strings, line by line,
	 * using the platform default character set
	 * @param InputStream is - Stream object
	 * @return {@link String} - String representation of the raw server data 
	 */
	private String convertStreamToString(InputStream is)
	{
		Log.d(LOG, "convertStreamToString()");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try
		{
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line endings, so every line, including the last, ends with "\n".
				// For example, a body of "a\r\nb" comes back as "a\nb\n".
				sb.append(line + "\n");
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				// Runs even after a read error, and whatever was read before the error is still
				// returned.
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}		
		return sb.toString();
	}
 
	/** getThreadSafeClient()
	 * Method to get an HttpClient backed by a thread safe connection manager
	 * instead of a Default one.
	 * @return DefaultHttpClient
	 */
	public static DefaultHttpClient getThreadSafeClient() 
	{
	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager();
	     
	    HttpParams params = PTAPI.params;
	    // The pooling client reuses the scheme registry of a throwaway default client. That
	    // client's own manager is then shut down, and only the new client is returned.
	    DefaultHttpClient threaded_client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	    mgr.shutdown();
	    return threaded_client;
	}
	

	public String registerWithWebServer() throws Throwable 
	{
		// registerWithWebServer sends the device's push id and the account details, then saves the
		// jid and PIN that the server assigns.
		URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/register";

		String pushID = Peltania.getContext().getSharedPreferences(Peltania.PREFS_FILE, Context.MODE_PRIVATE).getString(Peltania.PREFS_GCM_REG_ID, null);
		String email = Peltania.getInstance().getEmail();
		String pass = Peltania.getInstance().getPWD();
		String displayName = Peltania.getInstance().getDisplayName();
		// Unlike encodeParam, a direct URLEncoder call throws on a null display name, which the
		// method's throws clause passes on to the caller.
		displayName = URLEncoder.encode(displayName, "utf-8");
		String phone = Peltania.getInstance().getPhone();
		
		// public_key is appended without encoding, so it must already be URL-safe.
		URL=URL
		+"?platform=Android"
		+"&public_key="+Peltania.PUBLIC_KEY
		+"&push_id="+ encodeParam(pushID)
		+"&email="+ encodeParam(email)
		+"&pass="+ encodeParam(pass)
		+"&nickname="+ displayName
		+"&phone="+ encodeParam(phone);

		String returnValue = makeAPICall(URL, null);
		
		String jid = "";
		try 
		{
			// The reply must be a JSON object holding both "jid" and "pin". If "pin" is missing,
			// jid is already set and is returned, but neither value is saved. If the reply is "",
			// "" is returned.
			JSONObject Jresult = new JSONObject(returnValue);
			jid = Jresult.getString("jid");
			String pin = Jresult.getString("pin");
			
			Peltania.getInstance().savePref(Peltania.PREFS_JID, jid);
			Peltania.getInstance().savePref(Peltania.PREFS_PIN, pin);
		
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return jid;

	}


	/** getNewPin()
	 * Client interface call to regenerate the PIN for a user.
	 * @return String PIN
	 */
	public String getNewPin() 
	{
		// Authenticates with the current jid and PIN. On success the new PIN replaces the saved
		// one. Otherwise "" is returned and the old PIN stays saved.
		URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/regenerate_pin";
	
		String myJID = Peltania.getInstance().getPlainJID();
		String myPIN = Peltania.getInstance().getPIN();
		URL=URL
		+"?jid="+ encodeParam(myJID)
		+"&pin="+ encodeParam(myPIN);

		String returnValue = makeAPICall(URL, null);
		
		String pin = "";
		try 
		{
			JSONObject Jresult = new JSONObject(returnValue);
			pin = Jresult.getString("pin");
			Peltania.getInstance().savePref(Peltania.PREFS_PIN, pin);
		
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return pin;
	}	
	
	public String findJIDbyPIN(String targetPIN) {
		URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/client_info_for_pin";
		
		// Reads jid and PIN straight from saved preferences rather than through getPlainJID and
		// getPIN. The raw reply is returned unparsed, or "" on failure.
		String myJID = Peltania.getInstance().getPref(Peltania.PREFS_JID);
		String myPIN = Peltania.getInstance().getPref(Peltania.PREFS_PIN);
		
		URL=URL
		+"?jid="+ encodeParam(myJID)
		+"&pin="+ encodeParam(myPIN)
		+"&target_pin="+ encodeParam(targetPIN);

		String returnValue = makeAPICall(URL, null);
		
		return returnValue;
	}
	
	public void addEmailPass() throws Throwable 
	{
		URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/add_email_pass";

		// The user's own saved PIN is sent as target_pin, and the server's reply is ignored.
		String myPIN = Peltania.getInstance().getPref(Peltania.PREFS_PIN);
		String myEmail = Peltania.getInstance().getEmail();
		String myPass = Peltania.getInstance().getPWD();
		String myName = Peltania.getInstance().getDisplayName();
		String myPhone = Peltania.getInstance().getPhone();
		
		// Encoded directly, so a null name throws here before any request is made.
		myName = URLEncoder.encode(myName,"utf-8");
		
		URL=URL
		+"?email="+ encodeParam(myEmail) 
		+"&pass="+ encodeParam(myPass)
		+"&nickname="+ myName
		+"&phone="+ encodeParam(myPhone)
		+"&target_pin="+ encodeParam(myPIN);
		
		makeAPICall(URL, null);
	}

	/**
	 * Call the Private Text push notification passthrough.
	 *
	 * @param toJID the jid to send the notification to
	 * @param message the alert text of the notification
	 */
	public void sendPushNotification(String toJID, String message) 
	{
		Log.d(LOG, "sendPushNotification()");
		Log.d(LOG, "sendPushNotification() --> toJID = "+toJID);
		Log.d(LOG, "sendPushNotification() --> message = "+message);
		
		URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/push";

		String myJID = Peltania.getInstance().getPlainJID();
		String myPIN = Peltania.getInstance().getPIN();
		
		URL=URL+"?jid="+encodeParam(myJID)
		+"&pin="+ encodeParam(myPIN);
		// Only the part before the first '@' is sent. For example, "user@server" becomes "user".
		if(toJID.contains("@"))
			toJID = toJID.split("@")[0];
		URL=URL
		+"&target_jid="+ encodeParam(toJID)
		+"&alert="+ URLEncoder.encode(message);
		
		URL=URL
		+"&sound=apnsTune.caf"
		+"&badge=1"
		;
		
		// Sends the request off the calling thread
		new PushNotificationTask().execute(URL);
	}	
	
    private class PushNotificationTask extends AsyncTask<String, Integer, Double>
    {
		@Override
		protected Double doInBackground(String... params) {
			// Runs through the getInstance object and is the only caller that passes the shared
			// params. The reply is discarded.
			PTAPI.getInstance().makeAPICall(params[0], com.peltania.api.PTAPI.params);
			// Nothing is reported back to the caller: the result is null and both callbacks are
			// empty.
			return null;
		}
		@Override
		protected void onPostExecute(Double result)
		{
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}
    }
	
	
    public String forgotPassword(String emailAddress) 
		{
		// A local URL leaves the shared field untouched. The raw reply is returned and logged.
		String URL = Peltania.BASE_WEB_URL_PREFIX+"/clients/forgot_pass";

		String myJID = Peltania.getInstance().getPlainJID();
		
		Log.d(LOG, "forgotPassword() --> JID = " + myJID);
		
		URL=URL
		+"?jid="+ encodeParam(myJID)
		+"&email="+ encodeParam(emailAddress);

		String result = makeAPICall(URL, null);
		
		Log.d(LOG, "forgotPassword() --> result = " + result);
		
		return result;

	}	

	public void addContactToRoster(String address, String name, String[] groups, String yourName, String lifespan) {
		Log.d(LOG, "addContactToRoster()");
		
		// The push is queued on a background task and is not waited on, so it goes out
		// independently of the roster update below.
		sendPushNotification(address, "You have a new contact request.");
		
		Peltania.getInstance().getService().addContactToXMPPRoster(address, name, groups, yourName, lifespan);
		
	}


   	/** uploadPhoto
	 * Method to handle the upload of a photo from the app to the server
	 * The photo is first uploaded to the server. The server then gets back 
	 * to the app with the ID to access the photo going forward
	 * @param String toJID - recipient of the photo
	 * @param Bitmap image - photo to upload
	 * @return int - photoServerID, or 0 on failure
	 */
	public int uploadPhoto(String toJID, Bitmap image) 
	{
		int id = 0;
		        
		String URL = Peltania.BASE_WEB_URL_PREFIX+"/attachments/deposit";
		
		
		if(toJID.indexOf("@") > -1)
			toJID = toJID.split("@")[0];
    	
    	Log.d(LOG, "uploadPhoto() --> image = "+image);
    	// The image travels as this string in the "data" form field, not in a query string.
    	String data = ChatMessage.encodeImageToString(image);
    	
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("target_jid", toJID));
        nameValuePairs.add(new BasicNameValuePair("jid", Peltania.getInstance().getPlainJID()));
        nameValuePairs.add(new BasicNameValuePair("pin", Peltania.getInstance().getPIN()));
        nameValuePairs.add(new BasicNameValuePair("data", data));
	    
	    // A plain client without the shared params, created and shut down inside this call.
	    DefaultHttpClient client = new DefaultHttpClient();
	    String responseString = "";
	    try
	    {
	    	HttpPost httpPost = new HttpPost(new URI(URL));
	    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	HttpResponse httpResponse = client.execute(httpPost);

	    	// The whole reply must be JSON. "id" is read only when "status" equals "ok"; otherwise
	    	// 0 is returned and the reply is logged.
	    	responseString = convertStreamToString(httpResponse.getEntity().getContent());
	    	// Turn our response into a JSON object
	    	JSONObject jResponse = new JSONObject(responseString);
	    	String status = jResponse.getString("status");
	    	if(status.equals("ok")){
	    		id = jResponse.getInt("id");
	    	}
	    	else{
	    		Log.d(LOG, "response = "+ responseString);
	    	}
	    } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// Reached after success and after every caught exception, so the client is shut down in
		// both cases.
		client.getConnectionManager().shutdown();
		
		return id;
	}


  
	/** downloadImage
	 * Fetches an image attachment from the web service and decodes it.
	 * @param String imageRef - server ID of the attachment
	 * @return Bitmap - the decoded image, or null if it could not be fetched
	 */
	public Bitmap downloadImage(String imageRef) 
	{		
		Bitmap image = null;
		String URL = Peltania.BASE_WEB_URL_PREFIX+"/attachments/fetch";
		
		String myJID = Peltania.getInstance().getPlainJID();
		String myPIN = Peltania.getInstance().getPIN();
		// The attachment id is encoded like the credentials.
		URL = URL+"?jid="+encodeParam(myJID)+"&pin="+encodeParam(myPIN)+"&id="+encodeParam(imageRef);
		
		String returnValue = makeAPICall(URL, null);

		JSONObject Jresult = null;
		JSONArray attachment = null;
		JSONObject imageAttachment = null;
		String imageData = null;
		try 
			{
			// Each stage (object, "attachments" array, its first element, "data") runs only if the
			// previous one succeeded. A missing step leaves the image null. Only the first
			// attachment is used.
			Jresult = new JSONObject(returnValue);
			}
		catch (JSONException e) 
			{
			Log.d(LOG, "downloadImage() -->JSONObject(returnValue) Error --> "+e.getMessage());
			}
		
		if (Jresult != null)
		{
			try {
				attachment = Jresult.getJSONArray("attachments");
			}
			catch (JSONException e) 
			{
			Log.d(LOG, "downloadImage() -->getJSONObject(attachments) Error --> "+e.getMessage());
			}
		}
		
		if (attachment != null)
		{
			try {
				imageAttachment = attachment.getJSONObject(0);
			}
			catch (JSONException e) 
			{
			Log.d(LOG, "downloadImage() -->attachment.getJSONObject(0) Error --> "+e.getMessage());
			}
		}
		
		if (imageAttachment != null)
		{
			try {
				imageData = imageAttachment.getString("data");
			}
			catch (JSONException e) 
			{
			Log.d(LOG, "downloadImage() -->imageAttachment.getString(data) Error --> "+e.getMessage());
			}
		}
		
		if (imageData != null)
		{
			Log.d(LOG, "downloadImage() --> decodeImageFromString");
			image = ChatMessage.decodeImageFromString(imageData);
		}
		
		return image;
	}
	
}
