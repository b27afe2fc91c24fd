/*
 * Shared base for the app's screens. It wires the bottom tab buttons (contacts, conversations,
 * options) and keeps a status bar in sync with broadcasts from PTService. It also hides the button
 * bar while the soft keyboard is open and makes sure a push-messaging registration id exists.
 * onResume registers the broadcast receiver and the layout listener, and onPause removes them, so
 * the two must stay paired. A subclass calls bindButtons after setContentView, usually in its own
 * onResume. Its layout must contain views with the ids activityRoot and textStatusBar. Navigation
 * always finishes the current screen before starting the next one and records the screen it left
 * in Peltania.lastActivity.
 */
package com.peltania.droid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.Conversation;
import com.peltania.droid.service.PTService;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class PeltaNiaBaseActivity extends Activity {
	private static final String LOG = "peltaniaBaseActivity";
	private ImageButton btnContacts;
	protected ImageButton btnConvos;
	private ImageButton btnOptions;
	private ImageButton btnLogout;
	private LinearLayout headerBlack;
	protected AlertDialog.Builder builder;
	protected AlertDialog dialog;
	/**
	 * Mirrored into the static Peltania.lastStatus, so that a screen created later can show the
	 * same text.
	 */
	public String lastStatus = "";
	protected TextView textStatusBar;
	private Intent i;
	/**
	 * Built once in onCreate and shared by both blink methods.
	 */
	protected AlphaAnimation blinkanimation = null;
	private CommonUpdateReceiver commonUpdateReceiver;
	private View activityRootView;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	GoogleCloudMessaging gcm;
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	Context context;

	protected boolean haveInternet() {
		boolean onlinestatus = Peltania.getInstance().isNetworkAvailable();
		if (onlinestatus == true) {
			return true;
		} else {
			// The alert is shown here, so callers only need the boolean result.
			showMessage("No Internet", "No Internet Service. Please wait a moment and try again.");
			return false;
		}
	}

	protected void showButtonBar() {
		// headerBlack is assigned only in bindButtons, so before that call these methods do
		// nothing.
		if (headerBlack != null) {
			Log.d(LOG, "showButtonBar()");
			headerBlack.setVisibility(View.VISIBLE);
		}
	}

	protected void hideButtonBar() {
		Log.d(LOG, "hideButtonBar()");
		if (headerBlack != null) {
			headerBlack.setVisibility(View.GONE);
		}
	}

	public void updateStatusBar(String message) {
		Log.d(LOG, "updateStatusBar() --> message = " + message);
		lastStatus = message;
		Peltania.lastStatus = message;
		// textStatusBar is null until bindButtons runs. The resulting exception is swallowed, but
		// lastStatus has already been recorded and a later call with no argument can replay it.
		try {
			textStatusBar.setText(message);
			if (!message.equals(PTService.STATUS_CONNECTING) && Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_STATUS_BAR)) {
				textStatusBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	public void updateStatusBar() {
		updateStatusBar(lastStatus);
	}

	private class CommonUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action decides the work. Contact updates blink the contacts tab, and status
			// messages replace the status text only when the MESSAGE extra is present. New chat
			// messages blink the conversations tab once per flagged message and refresh an open
			// SingleConversation.
			if (intent.getAction().equals(PTService.CONTACT_UPDATES)) {
				blinkContactsButton();
			} else if (intent.getAction().equals(PTService.UPDATE_STATUS_BAR)) {
				if (intent.hasExtra("MESSAGE")) {
					String msg = intent.getStringExtra("MESSAGE");
					updateStatusBar(msg);
				}
			} else if (intent.getAction().equals(PTService.NEW_CHAT_MESSAGE)) {
				if (Peltania.hasNewChatMessage) {
					blinkConvosButton();
					// The flag is cleared after the blink, so repeated broadcasts for the same
					// message do not blink again.
					Peltania.hasNewChatMessage = false;
				}
				if (context instanceof SingleConversation) {
					SingleConversation sc = (SingleConversation) context;
					sc.displayCurrentConversation();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (commonUpdateReceiver != null) {
			Log.d(LOG, "unregisterReceiver");
			// onResume registers this receiver every time, so it must be unregistered on each
			// pause.
			unregisterReceiver(commonUpdateReceiver);
		}
		// The transition timer starts on pause and is stopped in the next onResume. The camera
		// case is excluded, so leaving for the camera does not start it.
		if (Peltania.goingToCamera == false) {
			Peltania app = (Peltania) this.getApplication();
			app.startActivityTransitionTimer();
		}
		if (activityRootView != null) {
			activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	protected void bindButtons(String sourceActivity) {
		headerBlack = (LinearLayout) findViewById(R.id.headerBlack);

		btnContacts = (ImageButton) findViewById(R.id.btnContacts);
		btnContacts.setOnClickListener(btnContactsOnClick);
		if (sourceActivity.equals("ContactList")) {
			btnContacts.setImageResource(R.drawable.contacts_on);
		}

		btnConvos = (ImageButton) findViewById(R.id.btnConvos);
		btnConvos.setOnClickListener(btnConvosOnClick);
		if (sourceActivity.equals("Convos")) {
			btnConvos.setImageResource(R.drawable.convos_on);
		}

		btnOptions = (ImageButton) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(btnOptionsOnClick);
		if (sourceActivity.equals("Options")) {
			btnOptions.setImageResource(R.drawable.options_on);
		}

		textStatusBar = (TextView) findViewById(R.id.textStatusBar);
		Boolean showStatus = Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_STATUS_BAR);
		if (!showStatus) {
			textStatusBar.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");

		context = getApplicationContext();
		if (blinkanimation == null) {
			// Fades from full to half opacity over 500 ms. REVERSE mode makes each repeat fade
			// back, which produces the blink.
			blinkanimation = new AlphaAnimation(1, 0.5f);
			blinkanimation.setDuration(500);
			blinkanimation.setInterpolator(new LinearInterpolator());
			blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
			blinkanimation.setRepeatMode(Animation.REVERSE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the latest intent, which the
		// navigation code uses to record Peltania.lastActivity.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();

		Peltania myApp = (Peltania) this.getApplication();
		// A return from the background rebinds the service before any code below reads getService.
		if (myApp.wasInBackground == true) {
			myApp.doBindService();
		}
		((Peltania) this.getApplication()).stopActivityTransitionTimer();
		Peltania.goingToCamera = false;
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			// An empty id means either no stored id or one saved under a different app version, so
			// a new registration is started.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.d(LOG, "No valid Google Play Services APK found.");
			// A recoverable error keeps the activity for its dialog
			if (!GooglePlayServicesUtil.isUserRecoverableError(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)))
				this.finish();
		}
		if (Peltania.getInstance().getService() != null) {
			Peltania.getInstance().getService().clearAllNotifications();
		}
		if (commonUpdateReceiver == null) {
			commonUpdateReceiver = new CommonUpdateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PTService.CONTACT_UPDATES);
		intentFilter.addAction(PTService.UPDATE_STATUS_BAR);
		intentFilter.addAction(PTService.NEW_CHAT_MESSAGE);
		registerReceiver(commonUpdateReceiver, intentFilter);
		activityRootView = findViewById(R.id.activityRoot);
		// Paired with the removal in onPause, so listeners do not pile up across resumes.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG, "onStart()");
		// Passing 0 for both animations removes the window transition when switching between tab
		// screens.
		overridePendingTransition(0, 0);
	}

	protected void startConvosActivity(Contact c) {
		// The current screen is finished before the next starts, so tab screens do not stack up in
		// the back history.
		finish();
		i = new Intent(PeltaNiaBaseActivity.this, SingleConversation.class);
		i.putExtra("CONVERSATIONWITH", c);
		Peltania.lastActivity = this.getIntent().getComponent().toString();
		startActivity(i);
	}

	protected void startConvosActivity() {
		finish();
		i = new Intent(PeltaNiaBaseActivity.this, Conversations.class);
		Peltania.lastActivity = this.getIntent().getComponent().toString();
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	private OnClickListener btnContactsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			i = new Intent(PeltaNiaBaseActivity.this, ContactList.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
			startActivity(i);
		}
	};
	private OnClickListener btnConvosOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			startConvosActivity();
		}
	};
	private OnClickListener btnOptionsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			i = new Intent(PeltaNiaBaseActivity.this, Options.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
			startActivity(i);
		}
	};
	private OnClickListener btnLogoutOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			logout();
		}
	};

	protected void logout() {
		builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to log out?").setTitle("Confirm");
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Logout clears cached conversations and disconnects with an unavailable presence.
				// It then sets the require-login pref, so the next launch asks for credentials,
				// and opens Login.
				Conversation.clearAll();
				Presence presence = new Presence(Presence.Type.unavailable);
				presence.setStatus("unavailable");
				Peltania.getInstance().getService().xmppConnection.disconnect(presence);
				Peltania.getInstance().saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, true);
				finish();
				i = new Intent(PeltaNiaBaseActivity.this, Login.class);
				Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
				startActivity(i);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void finish() {
		super.finish();

	}

	public void showMessage(String title, String message) {
		builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		dialog = builder.create();
		dialog.show();
	}

	// Hides the button bar while the soft keyboard takes up the screen
	private OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			// Compares the full root view height with the activity's root height. For example, a
			// root of 1920 and an activity root of 1200 gives 720, which is over 100, so the bar
			// is hidden. A difference of 0 shows the bar.
			int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
			if (heightDiff > 100) {
				hideButtonBar();
			} else {
				showButtonBar();
			}
		}
	};

	private void blinkConvosButton() {
		if (btnConvos != null) {
			btnConvos.startAnimation(blinkanimation);
			btnConvos.setImageResource(R.drawable.convos_on);
		}
	}

	public void blinkContactsButton() {
		if (btnContacts != null) {
			btnContacts.startAnimation(blinkanimation);
			btnContacts.setImageResource(R.drawable.contacts_on);
		}
	}

	public static List<Integer> deletedPicIds;

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
		// request code 9000; any other error finishes the activity. Both cases return false.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorString(resultCode);
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(LOG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		String registrationId = "";
		try {
			// If reading the pref throws, an empty id is stored and kept. The version check below
			// may then still return "", which leads to a new registration.
			registrationId = Peltania.getInstance().getPref(Peltania.PREFS_GCM_REG_ID);
		} catch (Exception e) {
			Peltania.getInstance().savePref(Peltania.PREFS_GCM_REG_ID, registrationId);
		}
		if (registrationId == null) {
			Log.i(LOG, "Registration not found.");
			return "";
		}
		int registeredVersion = 0;
		try {
			registeredVersion = Peltania.getInstance().getIntPref(Peltania.PREFS_APP_VERSION);
		} catch (Exception e) {
			Peltania.getInstance().saveIntPref(Peltania.PREFS_APP_VERSION, registeredVersion);
		}
		int currentVersion = getAppVersion(context);
		// Example: an id saved under version 3 while the app reports version 4 returns "", so
		// onResume registers again.
		if (registeredVersion != currentVersion) {
			Log.i(LOG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is not expected for the app's own name, so the checked exception
			// is rethrown as unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The register call does network work, so it runs off the main thread inside
				// AsyncTask.
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.d(LOG, "Device registered");
					// The id is stored together with the current app version, which lets the next
					// getRegistrationId accept it.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		Log.i(LOG, "Saving regId on app version " + appVersion);
		Peltania.getInstance().savePref(Peltania.PREFS_GCM_REG_ID, regId);
		Peltania.getInstance().saveIntPref(Peltania.PREFS_APP_VERSION, appVersion);
	}

	public void setStatusBarVisible(boolean visible) {
		// The view is looked up on each call instead of using the field, so this works even before
		// bindButtons has run.
		TextView tSB = (TextView) findViewById(R.id.textStatusBar);
		if (visible == false) {
			tSB.setVisibility(View.GONE);
		} else {
			tSB.setVisibility(View.VISIBLE);
		}
	}
}
