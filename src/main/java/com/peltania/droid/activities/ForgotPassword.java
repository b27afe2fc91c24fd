/*
 * Screen that asks the server to email a forgotten password to the address the user types. Widgets
 * are looked up and wired in onResume. The email button's listener runs sendPasswordEMail, which
 * calls PTAPI synchronously, parses the JSON reply and shows a success, unknown-address or retry
 * dialog depending on the reply's status field. The Back button simply finishes the activity.
 */
package com.peltania.droid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends PeltaNiaBaseActivity {
	private static final String LOG = "ForgotPassword";
	private Button btnBack;
	private Button btnEMailPassword;
	private EditText editEMailPassword;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG,"onCreate()");
        // FLAG_SECURE keeps this window out of screenshots and out of the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.forgot_password);
    }
    
    @Override
	public void onResume() {
    	Log.d(LOG,"onResume()");
		super.onResume();
        // Widgets are re-bound on every resume; the listener fields are field initialisers, so
        // they already exist when this runs.
        bindControls();
        loadData();
    }
    
    /**
     * Initialize all the widgets on the screen and bind them
     * to their associated controls
     */
	private void bindControls() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		btnEMailPassword = (Button)findViewById(R.id.btnEMailPassword);
		btnEMailPassword.setOnClickListener(btnEMailPasswordOnClickListener);
		editEMailPassword = (EditText)findViewById(R.id.editEMailPassword);
	}
	
	private void loadData() {
		Peltania.getInstance().getEmail();
	}
	
	/**
	 * The typed address is sent as-is with no validation, so an empty field still produces a
	 * request.
	 */
	protected void sendPasswordEMail() {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Please wait");
		progress.setMessage("Sending E-Mail...");
		progress.show();
		// The call returns the raw reply string only after the server answers, and the progress
		// dialog shown above stays up until one of the branches below hides it.
		final String resp = PTAPI.getInstance().forgotPassword(editEMailPassword.getText().toString());
		try {
			JSONObject obj = new JSONObject(resp);
			// Only the exact status "failed" means the address is unknown; any other status value
			// is treated as success. A reply without a status key makes getString throw and lands
			// in the catch block.
			if (!obj.getString("status").equals("failed")) {
				// Every branch hides the progress dialog before showing its result, so the spinner
				// never sits over the answer.
				progress.hide();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Forgot Password");
				alertDialog.setMessage("Your password has been sent to the specified email address.");
				alertDialog.setIcon(R.drawable.pt_notification_icon);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			} else {
				progress.hide();
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Forgot Password");
				alertDialog.setMessage("The email address you entered is not associated with a Peltania account.  Please enter an email address that is associated with a Peltania account.");
				alertDialog.setIcon(R.drawable.pt_notification_icon);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		}catch (JSONException e) {
			e.printStackTrace();
			progress.hide();
			showMessage("Forgot Password", "The request could not be sent. Please try again.");
		}
	}
	
	/**
	 * Close this activity and return to previous one.
	 */
	private void returnToLogin() {
		// Removing this activity from the stack lets the screen that opened it, normally Login,
		// resume.
		finish();
	}
	
	
	/*********************************************/
    /**                                         */
    /**                                         */
    /**               LISTENERS                 */
    /**                                         */
	/**                                         */
	/*********************************************/

    /**
     * Return to the Login screen.
     */
    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			returnToLogin();
		}
	};
	
	/**
	 * Send user's password to their email account
	 */
	private View.OnClickListener btnEMailPasswordOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			sendPasswordEMail();
		}
	};
	
}
