/*
 * Activity screen that shows six boolean preferences as checkboxes, saves each change to the app's
 * stored preferences, and cycles a lock image through colors on tap. Each resume binds the views,
 * copies the stored values into the boxes and only then attaches listeners. Four boxes save at
 * once. The expired-messages and confirmation-texting boxes go through a dialog first and compare
 * the new state with the stored value, so a box set back to that value asks nothing. Done just
 * finishes the activity.
 */
package com.peltania.droid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.ChatMessage;

public class Settings extends PeltaNiaBaseActivity {

	private final static String LOG = "Settings";
	private boolean boxIsChecked = false;
	/**
	 * Index of the lock color currently shown, from 0 to 7; lockImageOnClick advances it and wraps
	 * from 7 back to 0.
	 */
	private int imageTag = 0;
	
	/**
	 * Bound from the layout in bindControls on each resume, and null until the first onResume has
	 * run.
	 */
	private CheckBox cbNotificationTone, cbNotificationVibrate, cbRequireLogin, cbShowExpiredMessages, cbConfirmationTexting, cbShowPTStatusBar;
	private Button btnDone;
	private ImageView lockImage;
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d(LOG, "onCreate()");

      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  //Force screen not to be copied
      setContentView(R.layout.settings);
      TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
      // The status text is read once here, so a later change to Peltania.lastStatus is not shown
      // until the activity is created again.
      textStatusBar.setText(Peltania.lastStatus);
   }
   
   @Override
   public void onResume() {
	   Log.d(LOG, "onResume");
      super.onResume();
      bindButtons("Options");
      // Order matters here: the fields must be bound before loadData uses them. Values are also
      // loaded before listeners are attached, so the first load does not trigger saves or
      // confirmation dialogs.
      bindControls();
      
      loadData();
      addEventListeners();
   }

   /**
    * Copies each stored boolean preference into its checkbox; each of the six keys maps to exactly
    * one box.
    */
   private void loadData() {
	cbNotificationTone.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_TONE));
	cbNotificationVibrate.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE));
	cbRequireLogin.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_REQUIRE_LOGIN));
	cbShowExpiredMessages.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_EXP_MSG));
	cbConfirmationTexting.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
	cbShowPTStatusBar.setChecked(Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_STATUS_BAR));
	}
  
   // add listeners to the controls instantiated in bindControls
   private void addEventListeners() {
	   cbNotificationTone.setOnCheckedChangeListener(notificationToneCBListener);
	   cbNotificationVibrate.setOnCheckedChangeListener(notificationVibrateCBListener);
	   cbRequireLogin.setOnCheckedChangeListener(requireLoginCBListener);
	   cbShowExpiredMessages.setOnCheckedChangeListener(showExpiredMessagesCBListener);
	   cbConfirmationTexting.setOnCheckedChangeListener(confirmationTextingCBListener);
	   cbShowPTStatusBar.setOnCheckedChangeListener(showStatusBarCBListener);
	   btnDone.setOnClickListener(btnDoneOnClick);
   }
   
	private void bindControls() {
		cbNotificationTone = (CheckBox)findViewById(R.id.cbNotificationTone);
		cbNotificationVibrate = (CheckBox)findViewById(R.id.cbNotificationVibrate);
		cbRequireLogin = (CheckBox)findViewById(R.id.cbRequireLogin);
		cbShowExpiredMessages = (CheckBox)findViewById(R.id.cbShowExpiredMessages);
		cbConfirmationTexting = (CheckBox)findViewById(R.id.cbConfirmationTexting);
		cbShowPTStatusBar = (CheckBox)findViewById(R.id.cbShowPTStatusBar);
	
		btnDone = (Button)findViewById(R.id.btnDone);
		
		
		lockImage = (ImageView)findViewById(R.id.imageView2);
		// The image listener is attached here rather than in addEventListeners. Tapping the image
		// only changes its color and saves nothing.
		lockImage.setOnClickListener(lockImageOnClick);
	}
	
 	/**
	* Method that handles the Done button click
	*/
	private View.OnClickListener btnDoneOnClick = new View.OnClickListener() {
	   public void onClick(View v) {
		   // Preferences are already saved as each box changes, so Done only closes the screen.
		   finish();
	   }
	};
	
	
	/**
	* Pops up confirmation box asking to change setting
	* @param isChecked - state the Expired Messages box is being changed to
	*/
	private void confirmExpiredChange(final boolean isChecked) {
		// The preference is saved only when "Change" is tapped. "Cancel" puts the checkbox back to
		// the stored value.
		if(isChecked){
			// Showing branch: on Change the value true is stored, and no messages are touched.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.show_expired_messages_instruction).setTitle("Confirm");
			builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_EXP_MSG, isChecked);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cbShowExpiredMessages.setChecked(!isChecked);
				}
			});
			// builder and dialog are fields, so each new prompt replaces the references held for
			// the previous one.
			dialog = builder.create();
			dialog.show();	
		} else {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.hide_expired_messages_instruction).setTitle("Confirm");
			builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The flag is stored as false before ChatMessage.deleteExpired runs, so Change
					// both hides and deletes expired messages, while Cancel does neither.
					Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_EXP_MSG, isChecked);
					ChatMessage.deleteExpired();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cbShowExpiredMessages.setChecked(!isChecked);
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	}
	
	protected void confirmText(boolean isChecked){
		// Turning the option on is saved only when "OK" is tapped; closing the dialog any other
		// way unchecks the box again. Turning it off saves at once with no prompt.
		if (isChecked){
			builder = new AlertDialog.Builder(this);
			builder.setMessage("By turning on Confirmation Texting you will have a prompt that prevents you from ever Privatexting the wrong Contact").setTitle("Confirm");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stores true directly rather than isChecked, because this branch only runs
					// when the box was turned on.
					Peltania.getInstance().saveBoolPref(Peltania.PREFS_CONFIRMATION_MSG, true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cbConfirmationTexting.setChecked(false);
				}
			});
			dialog = builder.create();
			dialog.show();
		} else {
			// Turning the option off needs no prompt, so the stored flag is cleared right away.
			Peltania.getInstance().saveBoolPref(Peltania.PREFS_CONFIRMATION_MSG, false);
		}
	}
	
	private CompoundButton.OnCheckedChangeListener confirmationTextingCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// A box set back to the stored value (on load, or after a closed dialog) asks nothing
			if (isChecked != Peltania.getInstance().getBoolPref(Peltania.PREFS_CONFIRMATION_MSG))
				confirmText(isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener showStatusBarCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// Saved on every change with no check against the stored value. The tone, vibrate and
			// require-login boxes below work the same way.
			Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_STATUS_BAR, isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener notificationToneCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			Peltania.getInstance().saveBoolPref(Peltania.PREFS_NOTIFICATION_TONE, isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener notificationVibrateCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			Peltania.getInstance().saveBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE, isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener requireLoginCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// Splash reads this flag to choose between Login and ContactList, and it treats an
			// unset flag as true.
			Peltania.getInstance().saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, isChecked);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener showExpiredMessagesCBListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// A box set back to the stored value (on load, or after Cancel) asks nothing
			if (isChecked != Peltania.getInstance().getBoolPref(Peltania.PREFS_SHOW_EXP_MSG))
				confirmExpiredChange(isChecked);
		}
	};
	
	private View.OnClickListener lockImageOnClick = new View.OnClickListener(){
		public void onClick(View v) {
			// Each tap shows the next of eight colors. With imageTag at 0 the image turns blue and
			// imageTag becomes 1; at 7 it turns white and imageTag goes back to 0, so the cycle
			// repeats. imageTag is never set outside 0 to 7, so the switch needs no default.
			switch(imageTag){
				case 0:{
					lockImage.setImageResource(R.drawable.pt_lock_blue);
					imageTag++;
					break;
				}
				case 1:{
					lockImage.setImageResource(R.drawable.pt_lock_green);
					imageTag++;
					break;
				}
				case 2:{
					lockImage.setImageResource(R.drawable.pt_lock_magenta);
					imageTag++;
					break;
				}
				case 3:{
					lockImage.setImageResource(R.drawable.pt_lock_yellow);
					imageTag++;
					break;
				}
				case 4:{
					lockImage.setImageResource(R.drawable.pt_lock_pink);
					imageTag++;
					break;
				}
				case 5:{
					lockImage.setImageResource(R.drawable.pt_lock_dull_gn);
					imageTag++;
					break;
				}
				case 6:{
					lockImage.setImageResource(R.drawable.pt_lock_turquoise);
					imageTag++;
					break;
				}
				case 7:{
					lockImage.setImageResource(R.drawable.pt_lock_white);
					imageTag=0;
					break;
				}
			}
		}
	};
	
}
