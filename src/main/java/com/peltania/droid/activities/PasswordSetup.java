/*
 * Lets the user set a new app password and shows a lock image that changes colour on each tap. The
 * shared base activity supplies the navigation bar, the status bar and the alert dialogs. Each
 * resume binds the buttons and fields again and reloads the stored password. A change first checks
 * the length, then checks that both fields match. Only then is the password saved locally and
 * pushed to the remote account calls.
 */
package com.peltania.droid.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;

public class PasswordSetup extends PeltaNiaBaseActivity {
	private static final String LOG = "PasswordSetup";
	private Button btnDone;
	private Button btnChangePassword;
	private ImageView lockImage;
	private EditText editPassword;
	private EditText editPasswordConfirmation;
	private String password;
	private int imageTag = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		// FLAG_SECURE stops the window contents from appearing in screenshots or on non-secure
		// displays while passwords are being typed.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.password_setup);
		TextView textStatusBar = (TextView) findViewById(R.id.textStatusBar);
		// Peltania.lastStatus is the copy that updateStatusBar in the base class keeps, so a newly
		// created screen shows the last status message.
		textStatusBar.setText(Peltania.lastStatus);
	}

	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();
		// The "Options" argument makes the base class show the options tab as selected. This must
		// run after setContentView, because it looks up views in the inflated layout.
		this.bindButtons("Options");
		bindControls();
		loadData();
	}

	private void bindControls() {
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(btnDoneOnClick);
		btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		btnChangePassword.setOnClickListener(btnChangePasswordOnClick);
		editPassword = (EditText) findViewById(R.id.editPassword);
		editPasswordConfirmation = (EditText) findViewById(R.id.editPasswordConfirmation);
		lockImage = (ImageView) findViewById(R.id.imageView2);
		lockImage.setOnClickListener(lockImageOnClick);

	}

	private void loadData() {
		password = Peltania.getInstance().getPref(Peltania.PREFS_PASSWORD);
	}

	private OnClickListener btnDoneOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener btnChangePasswordOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editPasswordConfirmation, InputMethodManager.SHOW_IMPLICIT);
			Boolean savePW = true;
			String newPassword = editPassword.getText().toString();
			String newPasswordConfirm = editPasswordConfirmation.getText().toString();
			// The checks run in order and each one is guarded by savePW. A password that is too
			// short and also mismatched shows only the length alert.
			if (newPassword.length() < Peltania.MIN_PASS_LENGTH) {
				savePW = false;
				showMessage("Alert", "Password Must be at Least " + Peltania.MIN_PASS_LENGTH + " Characters.");
			}
			if (savePW == true) {
				if (!newPassword.equals(newPasswordConfirm)) {
					savePW = false;
					showMessage("Alert", "Password and Confirmation Don't Match.");
				}
			}
			if (savePW == true) {
				// The password is saved to prefs and through savePWD before the remote calls run.
				// The local copy changes even if both remote updates fail.
				Peltania.getInstance().savePref(Peltania.PREFS_PASSWORD, newPassword);
				Peltania.getInstance().savePWD(newPassword);
				// Each remote update has its own try, so a failure in addEmailPass does not stop
				// the account password change. The success dialog is shown in every case.
				try {
					PTAPI.getInstance().addEmailPass();
				} catch (Throwable e) {
				}
				try {
					Peltania.getInstance().getService().xmppConnection.getAccountManager().changePassword(newPassword);
				} catch (Throwable e) {
					Log.d(LOG, "changePassword() --> Exception = " + e.getMessage());
				}
				showMessage("Success", "Your Password was Succesfully Changed.");
			}
		}
	};

	// Cycles the lock image through its colours on each tap
	private OnClickListener lockImageOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// imageTag starts at 0, so the first tap shows blue. Each case moves the tag up by one
			// until case 7, which shows white and resets the tag to 0. The tag therefore stays in
			// the range 0 to 7, and the eight images repeat in a fixed order.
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
				imageTag = 0;
				break;
			}
		}
	};
}
