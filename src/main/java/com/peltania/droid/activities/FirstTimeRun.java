package com.peltania.droid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;

import java.io.IOException;

/**
 * First-run registration wizard with three flipper pages: password and e-mail, then display name,
 * then phone. It extends Activity directly, not PeltaNiaBaseActivity.
 */
public class FirstTimeRun extends Activity {
    private static final String LOG = "FirstTimeRun";

    private EditText editPassword;
    private EditText editPasswordConfirm;
    private EditText editEMailAddress;
    private EditText editEMailAddressConfirm;
    private Button btnRegister;
    private EditText editPhone;
    private Button btnRegister2;
    private EditText editDisplayName;
    private Button btnRegister3;
    private ProgressDialog progress;
    /**
     * Written by the worker thread in register(), then read by the handler. It is always set
     * before sendEmptyMessage, so the handler never sees null.
     */
    private Boolean success;
    // Failed registrations in a row; the handler tries again until MAX_REGISTER_ATTEMPTS
    private int registerAttempts = 0;
    private static final int MAX_REGISTER_ATTEMPTS = 3;
    private ViewFlipper vf;

    protected AlertDialog dialog;
    protected AlertDialog.Builder builder;

    public void showMessage(String title, String message) {
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The one-argument overload shows a long centred toast instead of a dialog.
     */
    public void showMessage(String message) {
        Toast toast = Toast.makeText(Peltania.getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * GCM Required Code
     **/

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    GoogleCloudMessaging gcm;
    Context context;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String regid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        Log.d(LOG, "onCreate()");

        // 		Secures activity by disabling screen capture (for all activities which it applies)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        /** GCM Check **/

        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // Asks GCM for an ID only when none is stored for the current app version.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.d(LOG, "No valid Google Play Services APK found.");
            // finish() does not end onCreate, so the layout below is still set. A recoverable
            // error keeps the activity for its dialog.
            if (!GooglePlayServicesUtil.isUserRecoverableError(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)))
                finish();
        }

        /** END GCM Check **/

        setContentView(R.layout.first_time_run);
        vf = (ViewFlipper)findViewById(R.id.view_flipper);

    } // end onCreate


    @Override
    public void onResume() {
        Log.d(LOG, "onResume");
        super.onResume();
        bindFormButtons();
    }


    private void bindFormButtons() {
        Log.d(LOG, "bindFormButtons()");
        btnRegister = (Button)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(btnNextOnClick);

        editPassword = (EditText)findViewById(R.id.editPassword);
        // Returning false also lets the editor run its default action after the click.
        editPassword.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // enter key or the keyboard's done action
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    btnRegister.performClick(); // send and hide keyboard
                }
                return false;
            }
        });

        editPasswordConfirm = (EditText)findViewById(R.id.editPasswordConfirm);
        editEMailAddress = (EditText)findViewById(R.id.editEMailAddress);
        editEMailAddressConfirm = (EditText)findViewById(R.id.editEMailAddressConfirm);
        btnRegister2 = (Button)findViewById(R.id.btnRegister2);
        btnRegister2.setOnClickListener(btnNext2OnClick);
        editDisplayName = (EditText)findViewById(R.id.editDisplayName);
        editDisplayName.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // enter key or the keyboard's done action
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    btnRegister2.performClick(); // send and hide keyboard
                }
                return false;
            }
        });

        btnRegister3 = (Button)findViewById(R.id.btnRegister3);
        btnRegister3.setOnClickListener(btnRegister3OnClick);

        editPhone = (EditText)findViewById(R.id.editPhone);
        editPhone .setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // enter key or the keyboard's done action
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    btnRegister3.performClick(); // send and hide keyboard
                }
                return false;
            }
        });

        // Opens the keyboard on the e-mail field as the wizard starts.
        if (editEMailAddress.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    private void showNext(){
        vf.setInAnimation(this, R.anim.push_right_in);
        vf.setOutAnimation(this, R.anim.push_right_out);
        vf.showNext();
    }

    // handler for the next button
    private View.OnClickListener btnNextOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // check if password is shorter than the min length
            if (editPassword.getText().toString().trim().length() < Peltania.MIN_PASS_LENGTH) {
                showMessage("Password Must be At Least " + Integer.toString(Peltania.MIN_PASS_LENGTH) + " Characters.");
            }
               else if (!editEMailAddress.getText().toString().trim().toLowerCase().equals(editEMailAddressConfirm.getText().toString().trim().toLowerCase())) {
                showMessage("E-Mail Addresses Don't Match!");
            } else if (!editPassword.getText().toString().equals(editPasswordConfirm.getText().toString())) {
                showMessage("Passwords Don't Match!");
            } else {
                showNext();
                // Moves focus and keyboard to the display name on the next page.
                if (editDisplayName.requestFocus()) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    };


    // handler for the next button
    private View.OnClickListener btnNext2OnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // check that a display name was entered
            if (editDisplayName.getText().toString().trim().length() == 0) {
                showMessage("Please enter a display name.");
            } else {
                showNext();
            }
        }
    };


    private View.OnClickListener btnRegister3OnClick = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(LOG,"btnRegisterOnClick()");
         Boolean registrationComplete = true;
            if (registrationComplete) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the progress dialog appears.
                imm.hideSoftInputFromWindow(editPhone.getWindowToken(), 0);
                register();
            }
        }
    };


    /**
     * register
     */
    public void register() {
        Log.d(LOG,"register()");

        Peltania.getInstance().getService();

        // Registration runs off the UI thread because it makes network calls. Its result returns
        // through the handler.
        Thread registerThread = new Thread() {

            @Override
            public void run() {
                Log.d(LOG,"register() --> registerThread");

                // get password from text box
                String pwd = editPassword.getText().toString();
                // save password to application wide data store
                Peltania.getInstance().savePWD(pwd);

                // get EMail address from text box
                String email = editEMailAddress.getText().toString();
                // save EMail address to preferences
                Peltania.getInstance().saveEmail(email);

                // get display name from text box
                String displayName = editDisplayName.getText().toString();
                // save display name to preferences
                Peltania.getInstance().saveDisplayName(displayName);

                String phone = editPhone.getText().toString();
                // All four values are saved before the web-server call, which takes no arguments.
                Peltania.getInstance().savePhone(phone);

                // register with web server
                String jid = "";
                try {
                    jid = PTAPI.getInstance().registerWithWebServer();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                Log.d(LOG, "register() --> jid = " + jid);
                Log.d(LOG, "register() --> Peltania.getInstance().getService() = " + Peltania.getInstance().getService());

                // if the web server gave an id, the service is available and the XMPP account is created
                if (!jid.isEmpty() && Peltania.getInstance().getService() != null
                        && Peltania.getInstance().getService().registerWithXMPPServer(jid, pwd)) {
                    // login to XMPP server
                    Peltania.getInstance().getService().loginToXMPPServer(jid, pwd);

                    // create default settings
                    Peltania.getInstance().createDefaultSettings();

                    success = true;

                    Peltania.getInstance().saveBoolPref(Peltania.PREFS_REGISTERED, true);

                    Log.d(LOG,"register() --> NOT NULL success == " + String.valueOf(success));

                } else
                { success = false;
                    Log.d(LOG,"register() --> NULL success == " + String.valueOf(success));
                }

                // Hands the result to the UI thread, where the progress dialog can be dismissed.
                handler.sendEmptyMessage(0);
            }
        };

        // check if there is an internet connection
        if (Peltania.getInstance().isNetworkAvailable()) {
            progress = new ProgressDialog(this);
            progress.setTitle("Please wait");
            progress.setMessage("Sending Request...");
            progress.show();
            registerThread.start();
        } else
            showMessage("No Internet", "Not connected to the Internet.");
    }


    /**
     * Created on the main thread, so messages are handled there. On failure register() runs again
     * with a new thread and dialog, up to MAX_REGISTER_ATTEMPTS in all; then the user is told and
     * can tap register again.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(LOG,"register() --> handleMessage");
            Log.d(LOG,"register() --> success == " + String.valueOf(success));

            progress.dismiss();

            if (success == true) {
                // load the contact list
                loadContactList();
            } else if (++registerAttempts < MAX_REGISTER_ATTEMPTS) {
                register();
            } else {
                registerAttempts = 0;
                showMessage("Registration Failed", "Could not register. Please try again.");
            }
        }
    };


    public void loadContactList() {
        // Finishing first keeps registration off the back stack. FIRSTTIMERUN tells ContactList
        // this is the first activity.
        finish();
        Intent i = new Intent(this, ContactList.class);
        i.putExtra("FIRSTTIMERUN", true);	// this is their very first activity
        Peltania.lastActivity = getIntent().getComponent().toString();
        startActivity(i);				// start new activity
    }


    /** GCM  **/

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        boolean available = false;
        // Any non-SUCCESS result returns false. A recoverable error shows its dialog and the
        // activity stays; an unsupported device gets finish() here and again in onCreate.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                CharSequence errorString = GooglePlayServicesUtil.getErrorString(resultCode);
                Dialog getErrorDialog = GooglePlayServicesUtil.getErrorDialog(
                        resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
                getErrorDialog.show();
            } else {
                Log.i(LOG, "This device is not supported.");
                finish();
            }
        } else {
            available = true;
        }

        return available;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // Starts as "" so that a throwing getPref stores "" under gcm_reg_id. Null also becomes
        // "", and an empty result makes onCreate register again.
        String registrationId = "";
        try {
            registrationId = Peltania.getInstance().getPref(Peltania.PREFS_GCM_REG_ID);
        } catch (Exception e) {
            Peltania.getInstance().savePref(Peltania.PREFS_GCM_REG_ID, registrationId);
        }
        if (registrationId == null) {
            Log.i(LOG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = 0;
            try {
                registeredVersion = Peltania.getInstance().getIntPref(Peltania.PREFS_APP_VERSION);
            } catch (Exception e) {
                Peltania.getInstance().saveIntPref(Peltania.PREFS_APP_VERSION, registeredVersion);
            }
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(LOG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode of the installed package, which changes with each update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Runs in the background because gcm.register blocks on the network. On IOException
        // nothing is stored, so the next launch tries again.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    Log.d(LOG, msg);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {

        // The version is saved next to the ID so getRegistrationId can discard IDs from older
        // builds.
        int appVersion = getAppVersion(context);
        Log.i(LOG, "Saving regId on app version " + appVersion);

        Peltania.getInstance().savePref(Peltania.PREFS_GCM_REG_ID, regId);
        Peltania.getInstance().saveIntPref(Peltania.PREFS_APP_VERSION, appVersion);
    }

}
