/*
 * Password gate shown before the rest of the app. The typed password is compared with the one
 * Peltania stores, and a match clears private mode, starts the notification service and opens
 * ContactList. A Forgot button opens ForgotPassword instead. Both navigations record this
 * activity's component name in Peltania.lastActivity before starting the next screen.
 */
package com.peltania.droid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;

public class Login extends PeltaNiaBaseActivity {
	private static final String LOG = "Login";
	/**  Password entry field  **/
	private EditText editPassword;
	

    private Button btnLogin;
    private Button btnForgot;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG,"onCreate()");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.login);
    }
    
    @Override
	public void onResume() {
    	Log.d(LOG,"onResume");
		super.onResume();
        // editPassword is assigned here on each resume and must exist before login() reads it.
        bindControls();
    }
    
    /**
     * Initialize all the widgets on the screen and bind them
     * to their associated controls
     */
	public void bindControls() {
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(btnLoginOnClick);

        btnForgot = (Button)findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(btnForgotOnClick);
		
		editPassword = (EditText)findViewById(R.id.editPassword);
	}
	
    /**
     * Logs into the application
     */
    private boolean login() {
    	boolean loggedIn = false;
    	
		String password = this.editPassword.getText().toString();
		// An empty entry is always rejected, even if the stored password were also empty, so blank
		// input never unlocks the app.
		if (password.length() > 0 && password.equals(Peltania.getInstance().getPWD())) {
			// Only a correct password clears private mode and hides the keyboard. A wrong one
			// leaves all state untouched and returns false.
			Peltania.getInstance().setPrivateMode(false);
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
			loggedIn = true;
		}
		return loggedIn;
    }
    
    
	/*********************************************/
    /**                                         */
    /**                                         */
    /**               LISTENERS                 */
    /**                                         */
	/**                                         */
	/*********************************************/
	
	
	/**
     * Handles the click of the "Login" button by logging the user in and 
     * launching them into the rest of the application.
     */
    private View.OnClickListener btnLoginOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (login()) {
				// Finishing first takes Login off the back stack, so pressing Back in ContactList
				// does not return to the password screen.
				finish();
		    	Peltania peltania = Peltania.getInstance();
		    	// Get the notification service up and running now.
		    	peltania.getService();
			    
				Intent intent = new Intent(Login.this, ContactList.class);
				Peltania.lastActivity = Login.this.getIntent().getComponent().toString();
				startActivity(intent);
			} else {
				// Nothing clears the field on failure, so the typed text stays in place for
				// correction.
				showMessage("Error", "Incorrect Password!");
			}
		}
	};
	
	/**
	 * Goes to the Forgot Password activity layout and screen
	 */
	private View.OnClickListener btnForgotOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Login.this, ForgotPassword.class);
			Peltania.lastActivity = Login.this.getIntent().getComponent().toString();
			startActivity(intent);
		}
	};
	
	
}
