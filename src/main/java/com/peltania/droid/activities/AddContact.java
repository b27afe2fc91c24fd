/*
 * Sends a contact request for a PIN the user types and saves the new contact locally as pending.
 * On each resume the screen wires its buttons, PIN field, lifespan spinner and lock image. The
 * send button starts a worker thread that looks the PIN up through PTAPI, adds the contact to the
 * roster and stores a Contact. That thread touches no views itself and reports back only through
 * addContactHandler with one of three codes. The handler dismisses the progress dialog and then
 * either closes the screen or shows an error.
 */
package com.peltania.droid.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.enums.ContactStatus;
import com.peltania.droid.model.enums.MessageLifeSpan;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContact extends PeltaNiaBaseActivity {
	private static final String LOG = "AddContact";
	
	/**
	 * These codes travel as msg.what from the worker thread to addContactHandler; they only need
	 * to differ from one another.
	 */
	private static final int CONTACT_ADD_SUCCESS = 3001;
	private static final int CONTACT_ADD_FAILED = 3002;
	private static final int CONTACT_ADD_DUPLICATE = 3003;
	
	private Button btnDone;
	private Button btnSendRequest;
	private EditText editContactPIN;
	private Spinner editRequestLifespan;
	private ImageView lockImage;
	
	private ProgressDialog progress;
	private ArrayAdapter<MessageLifeSpan> lifespanAdapter;
	/**
	 * Index, 0 to 7, of the next lock colour to show; lockImageOnClick advances it and wraps from
	 * 7 back to 0.
	 */
	private int imageTag = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG, "onCreate()");
        
        // FLAG_SECURE is set before the layout is inflated, so the window's contents are blocked
        // from screenshots and shown blank in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.add_contact);
        
        TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
        textStatusBar.setText(Peltania.lastStatus);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	Log.d(LOG, "onResume");
    	bindButtons("ContactList");
    	// This runs on every resume, so the listeners and the spinner adapter are rebuilt each
    	// time the screen comes back.
    	bindControls();
    }
    
    public void bindControls() {

    	// Enable the done button
    	btnDone = (Button)findViewById(R.id.btnDone);
    	btnDone.setOnClickListener(btnDoneOnClick);
    	
    	// Enable the send request button
    	btnSendRequest = (Button)findViewById(R.id.btnSendRequest);
    	btnSendRequest.setOnClickListener(btnSendRequestOnClick);
    	
    	// Grab the input field for the contact's PIN
    	editContactPIN = (EditText)findViewById(R.id.editContactPIN);
    	
    	// Enable the lifespan selection drop down
    	editRequestLifespan = (Spinner)findViewById(R.id.editRequestLifespan);

    	MessageLifeSpan[] lifespans = MessageLifeSpan.values();
    	// The array is sized for every value and then trimmed to the count c that passed the
    	// filter. With five values, one of them 0 seconds, c ends at 4, and copyOf drops the
    	// trailing null slot so the adapter never sees a null.
    	MessageLifeSpan[] newLifespans = new MessageLifeSpan[lifespans.length];
    	int c = 0;
		for( MessageLifeSpan l : lifespans ){
			if( l.seconds() > 0 ){
				newLifespans[c++] = l;
			}
		}
		newLifespans = Arrays.copyOf(newLifespans, c);
		lifespanAdapter = new ArrayAdapter<MessageLifeSpan>(this, android.R.layout.simple_spinner_item, newLifespans);
    	
		editRequestLifespan.setAdapter(lifespanAdapter);
		lifespanAdapter.setDropDownViewResource(R.layout.lifespan_list_row);
		// Preselects the last kept lifespan, which is the last positive one in declaration order.
		editRequestLifespan.setSelection(newLifespans.length-1);
		
		// Enable the lock picture click
    	lockImage = (ImageView)findViewById(R.id.imageView2);
    	lockImage.setOnClickListener(lockImageOnClick);
    }
    
    private void sendContactRequest() {
    	
    	if(haveInternet()) {
    		// The dialog stays up until addContactHandler dismisses it, which happens once the
    		// thread sends any of its three codes.
    		progress = new ProgressDialog(this);
			progress.setTitle("Please wait");
			progress.setMessage("Sending Request...");
			progress.show();

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editContactPIN.getWindowToken(), 0);

			Thread addContactThread = new Thread() {
				@Override
				public void run() {
					// The PIN is read when the thread runs, not when the button was clicked.
					String targetPIN = editContactPIN.getText().toString();	

					// lookup the contact's information
					String result = PTAPI.getInstance().findJIDbyPIN(targetPIN);
					// Empty defaults drive the outcome. getString throws on a missing key, and the
					// catch only logs, so fields read before the failing key keep their values. A
					// reply with no jid therefore ends as CONTACT_ADD_FAILED.
					String jid = "";
					String public_key = "";
					String contactName = "";
					
					String yourName = Peltania.getInstance().getDisplayName();
					
					MessageLifeSpan selectedItem = (MessageLifeSpan) editRequestLifespan.getSelectedItem();
					// The spinner's selection is sent as decimal seconds, e.g. 3600 becomes
					// "3600".
					String lifespan = Integer.toString(selectedItem.seconds());
					
					// Need to parse the resulting JSON from the query against the target contact

					try {
						JSONObject JSONResult = new JSONObject(result);

						jid = JSONResult.getString("jid");
						contactName = JSONResult.getString("nickname");
						public_key = JSONResult.getString("public_key");
					} catch (JSONException je) {
						Log.e(LOG, "sendContactRequest() --> " + je.getMessage());
					}
						
					if(!jid.equals("")) {
						// Duplicates are detected by JID against the local store before any roster
						// change is made.
						Contact c = Contact.findByJID(jid);
						if(c != null) {
							addContactHandler.sendEmptyMessage(CONTACT_ADD_DUPLICATE);
						}
						else {
							// send the jabber server a xmpp message adding this contact
							String name = contactName;
							String[] groups = {"Public"};
							
							// The roster add goes out before the local save. The stored status
							// marks the request as started here and awaiting the other side.
							PTAPI.getInstance().addContactToRoster(jid, name, groups, yourName, lifespan);
							Contact contact = new Contact();

							// save the contact request to the local database
							contact.setEncryptionKey(public_key);
							contact.setDisplayName(name);
							contact.setJID(jid);
							contact.setLastKnownPIN(targetPIN);
							contact.setIsPublic(true);
							contact.setStatus(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
							
							contact.save();
							
							addContactHandler.sendEmptyMessage(CONTACT_ADD_SUCCESS);
						}
					}
					else {
						addContactHandler.sendEmptyMessage(CONTACT_ADD_FAILED);
					}
				}};

			addContactThread.start();
    	}
    }
    
    /**
     * handleMessage runs on the main thread, which is why the dialog and screen are handled here
     * rather than in the worker thread.
     */
    private Handler addContactHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		Log.d(LOG, "handleMessage()");
    		
    		super.handleMessage(msg);
    		
    		// Dismissing before the switch closes the dialog for every code, including ones the
    		// switch does not handle.
    		AddContact.this.progress.dismiss();
    		
    		switch(msg.what) {
    		
	    		case CONTACT_ADD_SUCCESS:
	    			// Success closes this screen so the user returns to whatever launched it.
	    			AddContact.this.finish();
	    			break;
	    		case CONTACT_ADD_DUPLICATE:
	    			showMessage("Error", "The Contact for That PIN is Already on Your Contact List.");
	    			break;
	    		case CONTACT_ADD_FAILED:
	    			showMessage("Error", "Contact Request Unsuccessful. The PIN May Be Incorrect.");
	    			break;
    		}
    	}
    };
    
private OnClickListener btnDoneOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			AddContact.this.finish();
		}
	};
	
	private OnClickListener btnSendRequestOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sendContactRequest();
		}
	};
	
	// Cycle the lock picture through its colours on each click
	private OnClickListener lockImageOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Each click shows the colour for the current imageTag and then advances it. Starting
			// from 0, the first click shows blue; the eighth shows white and resets to 0, so the
			// ninth shows blue again.
			switch(imageTag) {
			
				case 0:
					lockImage.setImageResource(R.drawable.pt_lock_blue);
					imageTag++;
					break;
					
				case 1:
					lockImage.setImageResource(R.drawable.pt_lock_green);
					imageTag++;
					break;
					
				case 2:
					lockImage.setImageResource(R.drawable.pt_lock_magenta);
					imageTag++;
					break;
					
				case 3:
					lockImage.setImageResource(R.drawable.pt_lock_yellow);
					imageTag++;
					break;
					
				case 4:
					lockImage.setImageResource(R.drawable.pt_lock_pink);
					imageTag++;
					break;
					
				case 5:
					lockImage.setImageResource(R.drawable.pt_lock_dull_gn);
					imageTag++;
					break;
					
				case 6:
					lockImage.setImageResource(R.drawable.pt_lock_turquoise);
					imageTag++;
					break;
					
				case 7:
					lockImage.setImageResource(R.drawable.pt_lock_white);
					imageTag = 0;
					break;
			}
		}
	};

}
