/*
 * Shows the stored contacts in a list whose rows come from ContactListAdapter, and lets three
 * buttons add a contact or toggle confirm and edit mode. Every change of mode, answer, rename or
 * delete goes through displayContacts, which reloads the contacts from the database and attaches a
 * new adapter carrying the current flags and listeners. Answers and deletions first send a packet
 * through the service and then change the local row. refresh rebuilds the whole screen by
 * restarting the activity with its own intent.
 */
package com.peltania.droid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.adapters.ContactListAdapter;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.PTMessage;
import com.peltania.droid.model.enums.ContactStatus;

import java.util.ArrayList;

/**
 * Lists the contacts with their request status. Confirm mode answers received requests, edit mode
 * renames and deletes contacts, and a tap on an accepted contact opens the conversation. While
 * resumed it is published in Peltania.contactList so the service can refresh it.
 */
public class ContactList extends PeltaNiaBaseActivity {
	private static final String LOG = "ContactList";
	/**
	 * Passed to acceptInvite as the groups for every request that is answered.
	 */
	private static final String[] GROUPS = {"Public"};

	private ContactListAdapter contactListAdapter;
	private ListView contactListView;
	private ArrayList<Contact> contacts;
	private Button btnAddContact;
	private Button btnCheckContactRequests;
	private Button btnEditContacts;
	private ImageView noContact;
	/**
	 * Both flags start off, are flipped by their buttons, and survive displayContacts, which
	 * copies them into each new adapter.
	 */
	private boolean editMode = false;
	private boolean confirmMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.contact_list);

		TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
		// Shows the status text that was last stored in Peltania.lastStatus when the screen was
		// created.
		textStatusBar.setText(Peltania.lastStatus);

		// The features screen opens once after registration; the extra is dropped so a refresh,
		// which restarts with this intent, does not open it again.
		if (getIntent().getBooleanExtra("FIRSTTIMERUN", false)) {
			getIntent().removeExtra("FIRSTTIMERUN");
			startActivity(new Intent(this, Features.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG, "onResume");
		Peltania.contactList = this;

		// Controls are bound and the list is rebuilt on every resume, so contacts saved by other
		// screens show up when the user comes back.
		bindButtons("ContactList");
		bindControls();
		displayContacts();

		// The blink is requested by an intent extra. Like FIRSTTIMERUN, the extra is removed
		// first, so a later resume or refresh does not blink again.
		if (getIntent().getBooleanExtra("BLINK_BUTTON", false)) {
			getIntent().removeExtra("BLINK_BUTTON");
			blinkContactsButton();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Peltania.contactList = null;
	}

	/**
	 * Reloads by restarting this activity with its own intent, as Conversations does.
	 */
	public void refresh() {
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// finish comes before startActivity on the same intent object, so the new instance sees
		// the extras that were already removed. firstRunOpensFeaturesOnce in ContactListTest
		// relies on this.
		finish();
		startActivity(intent);
	}

	private void bindControls() {
		contactListView = (ListView)findViewById(R.id.contact_list_view);
		noContact = (ImageView)findViewById(R.id.imageView3);

		btnAddContact = (Button)findViewById(R.id.btnAddContact);
		btnAddContact.setOnClickListener(btnAddContactOnClick);

		btnCheckContactRequests = (Button)findViewById(R.id.btnCheckContactRequests);
		btnCheckContactRequests.setOnClickListener(btnCheckContactRequestsOnClick);

		btnEditContacts = (Button)findViewById(R.id.btnEditContacts);
		btnEditContacts.setOnClickListener(btnEditContactsOnClick);
	}

	public void displayContacts() {
		// Private mode lists every contact; otherwise only public ones, as Conversations does.
		if (Peltania.getInstance().getPrivateMode()) {
			contacts = Contact.getAll();
		} else {
			contacts = Contact.getAllPublic();
		}

		// The empty image shows only when no contact is listed. ContactListTest expects it to show
		// after the only pending request is declined.
		noContact.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);

		// A new adapter is built with the application context on each call. The mode flags and the
		// five listeners below are set on it before it is attached to the view.
		contactListAdapter = new ContactListAdapter(Peltania.getContext(), R.layout.contact_list_row, contacts);
		contactListAdapter.setEditMode(editMode);
		contactListAdapter.setConfirmMode(confirmMode);
		contactListAdapter.setOnContactClickEventListener(onContactClickEventListener);
		contactListAdapter.setOnAcceptEventListener(onAcceptEventListener);
		contactListAdapter.setOnDeclineEventListener(onDeclineEventListener);
		contactListAdapter.setOnEditEventListener(onEditEventListener);
		contactListAdapter.setOnDeleteEventListener(onDeleteEventListener);
		contactListView.setAdapter(contactListAdapter);
	}

	// Answers a received contact request and keeps the answer on the contact
	private void answerRequest(Contact c, boolean accept) {
		Log.d(LOG, "answerRequest() --> accept = " + accept);
		// The service is told first. The local status then records the answer, update writes it,
		// and the list is rebuilt. In ContactListTest a decline reaches the peer as a
		// contactReject message.
		Peltania.getInstance().getService().acceptInvite(c.getJID(), GROUPS, accept);
		c.setStatus(accept ? ContactStatus.PT_ACCEPTED_BUDDY_REQUEST : ContactStatus.PT_DECLINED_BUDDY_REQUEST);
		c.update();
		displayContacts();
	}

	/**************************LISTENERS******************************/

	private View.OnClickListener btnAddContactOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(ContactList.this, AddContact.class);
			// Stores this screen's component name in Peltania.lastActivity before AddContact
			// opens.
			Peltania.lastActivity = getIntent().getComponent().toString();
			startActivity(intent);
		}
	};

	private View.OnClickListener btnCheckContactRequestsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Each toggle rebuilds the adapter with the new flag. The two modes are independent
			// and can both be on.
			confirmMode = !confirmMode;
			displayContacts();
		}
	};

	private View.OnClickListener btnEditContactsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			editMode = !editMode;
			displayContacts();
		}
	};

	private ContactListAdapter.OnContactClickEventListener onContactClickEventListener = new ContactListAdapter.OnContactClickEventListener() {
		@Override
		public void onContactClickEvent(Contact c) {
			// SingleConversation reads Peltania.c before the intent extra.
			Peltania.c = c;
			startConvosActivity(c);
		}
	};

	private ContactListAdapter.OnAcceptEventListener onAcceptEventListener = new ContactListAdapter.OnAcceptEventListener() {
		@Override
		public void onAcceptEvent(Contact c) {
			answerRequest(c, true);
		}
	};

	private ContactListAdapter.OnDeclineEventListener onDeclineEventListener = new ContactListAdapter.OnDeclineEventListener() {
		@Override
		public void onDeclineEvent(Contact c) {
			answerRequest(c, false);
		}
	};

	private ContactListAdapter.OnEditEventListener onEditEventListener = new ContactListAdapter.OnEditEventListener() {
		@Override
		public void onEditEvent(final Contact c) {
			// The field starts with the current display name. Save writes whatever it then holds,
			// empty text included, and Cancel leaves the contact unchanged.
			final EditText editName = new EditText(ContactList.this);
			editName.setText(c.getDisplayName());
			builder = new AlertDialog.Builder(ContactList.this);
			builder.setTitle("Edit Contact").setView(editName);
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					c.setDisplayName(editName.getText().toString());
					c.update();
					displayContacts();
				}
			});
			builder.setNegativeButton("Cancel", null);
			dialog = builder.create();
			dialog.show();
		}
	};

	private ContactListAdapter.OnDeleteEventListener onDeleteEventListener = new ContactListAdapter.OnDeleteEventListener() {
		@Override
		public void onDeleteEvent(Contact c) {
			Log.d(LOG, "onDeleteEvent()");
			// The peer removes us too when this arrives.
			PTMessage remove = new PTMessage();
			remove.setType(PTMessage.Type.chat);
			remove.setTo(c.getJID());
			// The id reads contactRemove+ followed by our own JID, so PTMessage.getAction yields
			// contactRemove on the peer's side.
			remove.setMessageID("contactRemove+" + Peltania.getInstance().getJID());
			remove.setImageRefID("0");
			// The packet goes out before the delete, while c still holds the peer's JID.
			// ContactListTest expects the delete to drop the chat messages with that contact as
			// well.
			Peltania.getInstance().getService().sendXMPPPacket(remove);

			c.delete();
			displayContacts();
		}
	};
}
