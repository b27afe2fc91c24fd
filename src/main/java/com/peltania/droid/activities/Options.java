/*
 * Hub for the user's identity and message behaviour. It shows, shares and refreshes the PIN, edits
 * the display name, and chooses how long messages live and whether they expire after sending or
 * after reading. It also offers logout and links to Settings, PasswordSetup and Disclaimer.
 * onResume binds the shared navigation buttons, then this screen's controls, then fills them from
 * Peltania's preferences, and each control writes its change straight back to those preferences.
 * Horizontal swipes on the layout stand in for taps on the neighbouring navigation buttons.
 */
package com.peltania.droid.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.Conversation;
import com.peltania.droid.model.enums.MessageLifeSpan;
import com.peltania.utils.OnSwipeTouchListener;

import org.jivesoftware.smack.packet.Presence;

public class Options extends PeltaNiaBaseActivity {

	private static final String LOG = "Options";
	private Button btnShare;
	private Button btnCopy;
	private ImageButton btnFeatures;
	private ImageButton btnSettings;
	private ImageButton btnPassword;
	private Button btnDisclaimer;
	private Button btnEditSave;
	private ToggleButton tglSent;
	private ToggleButton tglRead;
	private Button btnRefresh;
	private EditText editPIN;
	private EditText editName;
	private TextView textFeatures;
	private TextView textSettings;
	private TextView textPassword;
	private Spinner editLifespan;
	/**
	 * True while the display name field is editable. btnEditSaveOnClick flips it and relabels its
	 * button between "edit" and "save".
	 */
	private boolean editMode;
	private ArrayAdapter<MessageLifeSpan> lifespanAdapter;
	private Intent logoutIntent;
	private ImageView lockImage;
	/**
	 * Index, 0 to 7, of the next lock colour to show. It starts at 0 as an int default and wraps
	 * back after the eighth tap.
	 */
	private int imageTag;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG,"onCreate()");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.options);
		TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
		// The status line is set once, at creation, from Peltania.lastStatus and is not refreshed
		// on resume.
		textStatusBar.setText(Peltania.lastStatus);
		editMode = false;
		
		LinearLayout lv = (LinearLayout)findViewById(R.id.options_layout);
		// A right swipe acts as a tap on the conversations button and a left swipe as a tap on the
		// contacts button, reusing whatever listeners those buttons carry. Vertical swipes do
		// nothing.
		lv.setOnTouchListener(new OnSwipeTouchListener(this) {
		    public void onSwipeTop() {
		    }
		    
		    public void onSwipeRight() {
		    	ImageButton btnConvos = (ImageButton)findViewById(R.id.btnConvos);
		    	btnConvos.performClick();
		    }
		    
		    public void onSwipeLeft() {
		    	ImageButton btnContacts = (ImageButton)findViewById(R.id.btnContacts);
		    	btnContacts.performClick();
		    }
		    
		    public void onSwipeBottom() {
		    }
		    
			// Every touch is handed to the listener's gesture detector, and its return value
			// decides whether the layout consumes the event.
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});  
	}
	
	@Override
	public void onResume() {
		Log.d(LOG,"onResume");
		super.onResume();
		// Order matters: loadData uses editPIN and lifespanAdapter, which only bindControls
		// creates, so it must run after it.
		bindButtons("Options");
		bindControls();
		loadData();
	}
	
	/**
	 * Refresh the PIN displayed and store it in the shared preferences
	 */
	public void refreshPin() {
		// builder and dialog are not declared in this class; they come from the base activity and
		// are replaced on each call.
		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.change_PIN_confirm).setTitle("Confirm");
		builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This runs only after the user confirms. The new PIN is shown and also saved
				// under PREFS_PIN, so loadData shows it again on the next resume.
				String newPIN = PTAPI.getInstance().getNewPin();
				// Set PIN on-screen
				editPIN.setText(newPIN);
				// Save PIN to shared preferences
				Peltania.getInstance().savePref(Peltania.PREFS_PIN, newPIN);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing on Cancel
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	/**
     * Initialize all the widgets on the screen and bind them
     * to their associated controls
     */
	public void bindControls() {
		btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(btnShareOnClick);
		
		btnCopy = (Button)findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(btnCopyOnClick);
		
		btnEditSave = (Button)findViewById(R.id.btnEditSave);
		btnEditSave.setOnClickListener(btnEditSaveOnClick);
		
		tglSent = (ToggleButton)findViewById(R.id.tglSent);
		tglSent.setOnClickListener(tglSentOnClick);
		// Sent and Read both derive from the single PREFS_EXP_AFTER_READ flag, with Sent being its
		// negation, so they always start out opposite. Example: flag false gives Sent on and Read
		// off.
		Boolean sentChecked = !(Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ));
		tglSent.setChecked(sentChecked);
		
		tglRead = (ToggleButton)findViewById(R.id.tglRead);
		tglRead.setOnClickListener(tglReadOnClick);
		Boolean readChecked = Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ);
		tglRead.setChecked(readChecked);
		
		
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(btnRefreshOnClick);
		
		editName = (EditText)findViewById(R.id.editName);
		String privName = Peltania.getInstance().getDisplayName();
		editName.setText(privName);
		
        textFeatures = (TextView)findViewById(R.id.textFeatures);
        // Both the Features label and its icon are wired to the logout listener, so tapping either
        // asks to log out.
        textFeatures.setOnClickListener(btnLogoutOnClick);
        btnFeatures = (ImageButton)findViewById(R.id.btnFeatures);
        btnFeatures.setOnClickListener(btnLogoutOnClick);
        textSettings = (TextView)findViewById(R.id.textSettings);
        textSettings.setOnClickListener(btnSettingsOnClick);
        btnSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(btnSettingsOnClick);
        textPassword = (TextView)findViewById(R.id.textPassword);
        textPassword.setOnClickListener(btnPasswordOnClick);
        btnPassword = (ImageButton)findViewById(R.id.btnPassword);
        btnPassword.setOnClickListener(btnPasswordOnClick);
        btnDisclaimer = (Button)findViewById(R.id.btnDisclaimer);
        btnDisclaimer.setOnClickListener(btnDisclaimerOnClick);
        
		editPIN = (EditText)findViewById(R.id.editPIN);
		
		// Set up spinner
		editLifespan = (Spinner)findViewById(R.id.editLifespan);

		// The spinner lists every MessageLifeSpan constant in enum declaration order, and loadData
		// finds the saved one with getPosition.
		lifespanAdapter = new ArrayAdapter<MessageLifeSpan>(this, android.R.layout.simple_spinner_item, MessageLifeSpan.values());
		editLifespan.setAdapter(lifespanAdapter);
		editLifespan.setOnItemSelectedListener(editLifeSpanItemSelectedListener);
		lifespanAdapter.setDropDownViewResource(R.layout.lifespan_list_row);
		// Whether or not to show the status bar at the top of the screen
		if (!(Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_STATUS_BAR))) textStatusBar.setVisibility(View.GONE);
		
		lockImage = (ImageView)findViewById(R.id.imageView2);
		lockImage.setOnClickListener(lockImageOnClick);
	}
	
	/**
	 * Retrieve data from the user's preferences.  Then pull this data and display it
	 * accordingly.
	 */
	public void loadData() {
		// The PIN shown here comes from the PREFS_PIN preference, while Share and Copy read
		// Peltania.getPIN().
		editPIN.setText(Peltania.getInstance().getPref(Peltania.PREFS_PIN));
		
		// Retrieve and set up lifespan for messages
		int lifespan = Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP);
		Log.d(LOG,"loadData() --> lifespan = "+lifespan);
		try {
			// Any failure while mapping the stored seconds to a constant or selecting it is only
			// logged, and the spinner keeps its current item.
			MessageLifeSpan mLifespan = MessageLifeSpan.fromValue(lifespan);
			int position = lifespanAdapter.getPosition(mLifespan);
			editLifespan.setSelection(position, true);
		} catch (Exception e) {
			Log.d(LOG,"loadData() --> lifespan Exception");
		}
	}
	
	/**
	 * Display "PIN copied to clipboard" Toast message. 
	 */
	private void acknowledgeCopy() {
		Toast.makeText(this, "PIN copied to clipboard", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Overrides the logout method in the base class in order to include the cleanup of conversations.
	 */
	protected void logout() {
		// Nothing is torn down until the user confirms; Cancel leaves the session intact.
		builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to log out?").setTitle("Confirm");
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/**
				 * CleanUp and Log out of the application
				 */
				Conversation.clearAll();
				
				// After local conversations are cleared, an unavailable presence is passed to
				// Smack's disconnect so contacts see the user go offline as the connection closes.
				Presence presence = new Presence(Presence.Type.unavailable);
		        presence.setStatus("unavailable");
		        
		    	Peltania.getInstance().getService().xmppConnection.disconnect(presence);
				// Setting PREFS_REQUIRE_LOGIN makes the password required again. Options finishes
				// before Login starts, so Back cannot return here.
				Peltania.getInstance().saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, true);
				finish();

				logoutIntent = new Intent(Options.this, Login.class);
				Peltania.lastActivity = Options.this.getIntent().getComponent().toString();
				startActivity(logoutIntent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing, just cancel the dialog
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	
	/*******************************************************/
	/**                                                   */
	/**                                                   */
	/**                   LISTENERS                       */
	/**                                                   */
	/**                                                   */
	/*******************************************************/
	
	/**
	 * Share the user's PIN with others
	 */
	private View.OnClickListener btnShareOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Builds a plain-text invitation that embeds Peltania.getPIN() and lets the user pick
			// the target app through a system chooser.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String pin = Peltania.getInstance().getPIN();
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Add me on Peltania.\nDisappearing messages.\nMy PIN is "+pin+".\niOS: http://goo.gl/ZpNRvd\nAndroid: http://goo.gl/QjbpT1");
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
		}
	};
	
	/**
	 * Copy button will copy the PIN to the clipboard
	 */
	@SuppressLint("NewApi")
	private View.OnClickListener btnCopyOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			String pin = Peltania.getInstance().getPIN();
			// ClipData and android.content.ClipboardManager exist only from Honeycomb (API 11) on,
			// hence this version check and the SuppressLint on the field. Older devices use the
			// android.text ClipboardManager.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    clipboard.setText(pin);
			} else {
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    ClipData clip = ClipData.newPlainText("Peltania PIN", pin);
			    clipboard.setPrimaryClip(clip);
			}
			acknowledgeCopy();
		}
	};
	
	/**
	 * Edit button will allow user to edit the display name, 
	 * toggle button Save in order to save any changes made
	 */
	private OnClickListener btnEditSaveOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// If not in editing mode, then begin editing mode
			if (!editMode) {
				editMode = true;
				editName.setEnabled(true);
				editName.requestFocus();
				// Open up the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editName, InputMethodManager.SHOW_IMPLICIT);
				
				btnEditSave.setText("save");
			// Save changes to the Display Name	
			} else {
				editMode = false;
				// Save name to shared preferences
				Peltania.getInstance().saveDisplayName(editName.getText().toString());
				try {
					PTAPI.getInstance().addEmailPass();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				editName.setEnabled(false);
				editName.clearFocus();
				btnEditSave.setText("edit");
			}
		}
	};
	
	/**
	 * Refresh button will allow the user to discard the current PIN
	 * and retrieve a new one.
	 */
	private View.OnClickListener btnRefreshOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			refreshPin();
		}
	};
	
	/**
	 * Log out of the application
	 */
	private OnClickListener btnLogoutOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			logout();
		}
	};
	
	/**
	 * Navigate to the Settings page
	 */
	private OnClickListener btnSettingsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Options.this, Settings.class);
			Peltania.lastActivity = Options.this.getIntent().getComponent().toString();
			startActivity(intent);
		}
	};
	
	/**
	 * Navigate to the Password screen
	 */
	private OnClickListener btnPasswordOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Options.this, PasswordSetup.class);
			Peltania.lastActivity = Options.this.getIntent().getComponent().toString();
			startActivity(intent);
		}
	};

	/**
	 * Sent toggle Set/Unset checkbox
	 */
	private OnClickListener tglSentOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Check if SENT checkbox is checked
			tglSent = (ToggleButton)findViewById(R.id.tglSent);
			tglRead = (ToggleButton)findViewById(R.id.tglRead);
			boolean checked = tglSent.isChecked();
			// Update Preference associated with this checkbox
			if (checked) {
				// Turning Sent on stores "expire after sending" (flag false) and switches Read
				// off.
				Peltania.getInstance().saveBoolPref(Peltania.PREFS_EXP_AFTER_READ, false);
				tglRead.setChecked(false);
			} else {
				// One of the two is always on; tapping the one that is on keeps it on
				tglSent.setChecked(true);
			}
		}
	};
	
	/**
	 * Read toggle Set/Unset checkbox
	 */
	private OnClickListener tglReadOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Check if READ checkbox is checked
			tglSent = (ToggleButton)findViewById(R.id.tglSent);
			tglRead = (ToggleButton)findViewById(R.id.tglRead);
			boolean checked = tglRead.isChecked();
			// Update Preference associated with this checkbox
			if (checked) {
				// Turning Read on stores flag true and switches Sent off. When a tap is undone by
				// re-checking, no preference is written because the flag already matches.
				Peltania.getInstance().saveBoolPref(Peltania.PREFS_EXP_AFTER_READ, true);
				tglSent.setChecked(false);
			} else {
				tglRead.setChecked(true);
			}
		}
	};
	
	/**
	 * Listen for clicks on the main Lock icon and change to new image.
	 */
	private OnClickListener lockImageOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tap shows the colour for the current index and advances it, and case 7 (white)
			// resets the index to 0. Example: the first tap shows blue, the eighth white and the
			// ninth blue again.
			switch (imageTag) {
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
				imageTag=0;
				break;
			}
			
		}
	};
	
	private AdapterView.OnItemSelectedListener editLifeSpanItemSelectedListener = new OnItemSelectedListener() {

		/**
		 * Save the selected lifespan, in seconds, as the message expiry preference.
		 */
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			// The constant is read from the spinner's current item, and its seconds() value, not
			// its position, is what gets stored.
			MessageLifeSpan mLifespan = (MessageLifeSpan)editLifespan.getSelectedItem();
			Peltania.getInstance().saveIntPref(Peltania.PREFS_MESSAGE_EXP, mLifespan.seconds());
		}

		// When nothing is selected, the stored lifespan stays as it was.
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	/**
	 * Like every navigation from this screen, it records this activity in Peltania.lastActivity
	 * before starting the next one.
	 */
	private View.OnClickListener btnDisclaimerOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Options.this, Disclaimer.class);
			Peltania.lastActivity = Options.this.getIntent().getComponent().toString();
			startActivity(intent);
		}
	};

}
