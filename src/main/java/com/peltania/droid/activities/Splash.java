package com.peltania.droid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.utils.DeviceUuidFactory;

import java.util.UUID;

/**
 * First screen of the app; forwards to the first run, login or contact list
 * activity
 */
public class Splash extends Activity {

	private final static String LOG = "Splash";

	Context context;
	protected UUID uuid;
	private Button btnRetryConnect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		context = this.getApplicationContext();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); // Force screen not to be copied
		setContentView(R.layout.splash);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG, "onResume()");
		
		// The button is looked up on every resume, so the retry click works after the activity
		// comes back.
		btnRetryConnect = (Button) findViewById(R.id.btnRetryConnect);
		btnRetryConnect.setOnClickListener(btnRetryConnectOnClick);
		
		tryConnect();
	}

	/**
	 * Method that handles the retry connect button click
	 */
	private View.OnClickListener btnRetryConnectOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			tryConnect();
		}
	};
	
	private void tryConnect(){
		// The button stays hidden while a connection attempt is running.
		btnRetryConnect.setVisibility(View.GONE);
		
		// Work runs off the UI thread so the first-run sleep does not freeze the screen.
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				Boolean firstRun = false;
				Intent i;
				SharedPreferences prefs = Peltania.getContext().getSharedPreferences(Peltania.PREFS_FILE, Activity.MODE_PRIVATE);
				try {
					String id = prefs.getString(Peltania.PREFS_DEVICE_ID, null);
					String pin = prefs.getString(Peltania.PREFS_PIN, null);
					// Both the device id and the PIN must be saved. If either is missing, the app
					// treats this as a first run.
					if (id == null || pin == null) {
						firstRun = true; // If no credentials were saved,
											// assume first run
						new DeviceUuidFactory(Peltania.getContext());
					}
				} catch (Exception e) {
					// After an error, firstRun keeps its last value, so routing still goes ahead.
					Log.d(LOG, "error.." + e.getMessage());
				} finally {
					// Returning users go to Login unless req_login was saved as false. A missing
					// key defaults to requiring login.
					if (firstRun) {
						// If first run sleep for extra 3 seconds
						try {
							// Only first runs wait the extra 3 seconds.
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i = new Intent(Splash.this, FirstTimeRun.class);
					} else {
						// if settings require login start Login activity
						if (prefs.getBoolean(Peltania.PREFS_REQUIRE_LOGIN, true)) {
							i = new Intent(Splash.this, Login.class);
						}
						// otherwise go directly to Contact list
						else {
							i = new Intent(Splash.this, ContactList.class);
						}
					}
					Peltania.lastActivity = getIntent().getComponent()
							.toString();
					// Splash is finished so Back from the next screen does not return to it.
					finish();
					startActivity(i);
				}
			}
		};
		splashThread.start();
	}
}
