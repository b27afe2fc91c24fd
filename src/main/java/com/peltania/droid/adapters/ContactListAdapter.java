/*
 * Binds each Contact in a list to a row view and turns taps on that row into callbacks to
 * whichever listener the caller registered. While binding, it also checks pending buddy requests
 * whose expiry has passed, switches them to the matching timed-out status and saves them. Two
 * flags, edit mode and confirm mode, are set by the caller through the setters. Status labels show
 * only when both are off, and each flag that is on shows its own button bar (edit/delete or
 * decline/accept). Every button and the contact bar carry the bound Contact as their tag, and one
 * shared click handler per kind reads it back to fire the right callback.
 */
package com.peltania.droid.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.enums.ContactStatus;

import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ContactListAdapter extends ArrayAdapter<Contact>
{
	/**
	 * Tag used by the Log.d calls in the constructor and getView.
	 */
	private static final String LOG = "ContactListAdapter";
	
	/**
	 * These row widgets are reassigned on every getView call, so they refer only to the row most
	 * recently bound; click handling does not use them and reads view tags instead.
	 */
	private Button btnEditContact;
	private Button btnDeleteContact;
	private Button btnDeclineContact;
	private Button btnAcceptContact;
	private TextView contactName;
	private TextView contactStatus;
	
	private LinearLayout contactBar;
	private LinearLayout editBar;
	private LinearLayout confirmBar;
		
	/**
	 * A single animation instance, built in the constructor, is started on every row that shows a
	 * new incoming request.
	 */
	private AlphaAnimation blinkanimation;
	/**
	 * Both flags are read on each getView call, so a change through the setters shows only on rows
	 * bound afterwards.
	 */
	private Boolean editMode = false;
    private Boolean confirmMode = false;
    
    /**
     * Layout resource inflated whenever the list offers no view to reuse; set once by the
     * constructor.
     */
    private int rowView = 0;

    // These listeners are the couplers by which the other activity knows that an event has happened
	private OnContactClickEventListener onContactClickEventListener;
	private OnAcceptEventListener onAcceptEventListener;
	private OnDeclineEventListener onDeclineEventListener;
	private OnDeleteEventListener onDeleteEventListener;
	private OnEditEventListener onEditEventListener;
	private OnLockUnlockEventListener onLockUnlockEventListener;
	
	// Click listeners (waiting for click events) for the different contacts list
	private View.OnClickListener contactBarOnClick = new View.OnClickListener() {public void onClick(View v) 				{ fireContactClickEvent((Contact)v.getTag());	} };
	/**
	 * Each handler reads the Contact from the tapped view's tag, and getView sets that tag on the
	 * same view it attaches the handler to, so one handler instance serves every row.
	 */
	private View.OnClickListener btnDeclineContactOnClick = new View.OnClickListener() {public void onClick(View v) {fireDeclineEvent((Contact)v.getTag()); } };
	private View.OnClickListener btnAcceptContactOnClick = new View.OnClickListener() {public void onClick(View v) 	{fireAcceptEvent((Contact)v.getTag());	} };
	private View.OnClickListener btnEditContactOnClick = new View.OnClickListener() {public void onClick(View v) {fireEditEvent((Contact)v.getTag()); } };
	private View.OnClickListener btnDeleteContactOnClick = new View.OnClickListener() {public void onClick(View v) {fireDeleteEvent((Contact)v.getTag());	} };
	
	/**
	 * The same list passed to the superclass; getView indexes it directly by position.
	 */
	private List<Contact> items;
	/**
	 * Built from the application context rather than the context passed in.
	 */
	private LayoutInflater vInflater;
	
	// This inner interface is our expression of how the containing activity will catch these events
	public interface OnContactClickEventListener { public abstract void onContactClickEvent(Contact item); }
	public interface OnAcceptEventListener { public abstract void onAcceptEvent(Contact item); }
	public interface OnDeclineEventListener { public abstract void onDeclineEvent(Contact item); }
	public interface OnDeleteEventListener { public abstract void onDeleteEvent(Contact item); }
	public interface OnEditEventListener { public abstract void onEditEvent(Contact item); }	
	public interface OnLockUnlockEventListener { public abstract void onLockUnlockEvent(Contact item); }
	
	/**
	 * Besides storing the layout id and list, sets up the blink: alpha goes from full to half over
	 * 500 ms at a linear rate, REVERSE makes each repeat fade back, and it repeats
	 * Peltania.BLINK_REPEAT_AMOUNT times.
	 */
	public ContactListAdapter(Context context, int rowViewResourceId, List<Contact> items)
	{
		super(context,rowViewResourceId, items);	
		Log.d(LOG,"ContactListAdapter()");

		this.rowView = rowViewResourceId;
		this.items = items;
		vInflater = LayoutInflater.from(context.getApplicationContext());
		
		blinkanimation = new AlphaAnimation(1.0f,0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
		blinkanimation.setRepeatMode(Animation.REVERSE);
	}

	/**
	 * Each fire method passes the contact on only if a listener is registered; with none set, the
	 * tap does nothing.
	 */
	private void fireContactClickEvent(Contact c)
	{
		if(onContactClickEventListener != null)
		{
			onContactClickEventListener.onContactClickEvent(c);
		}	
	}

	private void fireDeclineEvent(Contact c)
	{
		if(onDeclineEventListener != null)
		{
			onDeclineEventListener.onDeclineEvent(c);
		}		
	}

	private void fireAcceptEvent(Contact c)
	{
		if(onAcceptEventListener != null)
		{
			onAcceptEventListener.onAcceptEvent(c);
		}
	}
	
	private void fireDeleteEvent(Contact c)
	{
		if(onDeleteEventListener != null)
		{
			onDeleteEventListener.onDeleteEvent(c);
		}
	}
	
	private void fireEditEvent(Contact c)
	{
		if(onEditEventListener != null)
		{
			onEditEventListener.onEditEvent(c);
		}
	}


	public Boolean getEditMode() {
		return editMode;
	}



	/**
	 * Requests no redraw; rows pick up the new mode only when getView runs for them again.
	 */
	public void setEditMode(Boolean editMode) {
		this.editMode = editMode;
	}



	public Boolean getConfirmMode() {
		return confirmMode;
	}



	/**
	 * Like setEditMode, rows switch to or from the decline/accept bar only when they are bound
	 * again.
	 */
	public void setConfirmMode(Boolean confirmMode) {
		this.confirmMode = confirmMode;
	}



	/**
	 * Reuses convertView when the list offers one and inflates a new row otherwise. It then resets
	 * the status text, the visibility of both bars and the contact bar's click listener, which a
	 * previous contact may have left set.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup vg)
	{
		Log.d(LOG,"getView()");
		
		View v = convertView;
		if (convertView == null) 
		{	
			v = vInflater.inflate(rowView, null);
		} 
		
		final Contact c = items.get(position);
		v.setTag(c);

		
		contactBar = (LinearLayout)v.findViewById(R.id.contact_bar);
		
		contactName = (TextView)v.findViewById(R.id.contact_name);
		contactName.setText(c.getDisplayName());
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/helveticaNeueThin.ttf");

		contactName.setTypeface(myTypeface);
        
        contactStatus = (TextView)v.findViewById(R.id.contact_status);
        // Cleared first because a recycled row may still show another contact's label, and the
        // checks below set a label only for some statuses.
        contactStatus.setText("");
        
        editBar = (LinearLayout)v.findViewById(R.id.edit_bar);

        contactBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(Color.rgb(72, 177, 235));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				
				// Returning false leaves the event unconsumed, so the click listener on the bar
				// still fires. The highlight is set on down and cleared to transparent on up or cancel.
				return false;
			}
        });
        

        // Expiry is checked only while binding. For example, with expires at 1,000 ms and now at
        // 2,000 ms, PT_RECEIVED_PENDING_BUDDY_REQUEST becomes PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT
        // and PT_INITIATED_PENDING_BUDDY_REQUEST becomes PT_INITIATED_BUDDY_REQUEST_TIMEDOUT. Any
        // other status is left as it is, even when past its expiry.
        Date now = new Date();     
		// Now we have to take action if the contact has expired
		if((c.getExpires().getTime() < now.getTime()) && (c.getStatus().equals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST) || c.getStatus().equals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST)) )
		{
			
			if(c.getStatus().equals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST))
			{
				c.setStatus(ContactStatus.PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT);
			}
			else
			{
				c.setStatus(ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT);
			}
			
			// Persist the changes
			c.update();
		}
		
        
        // These labels are chosen after the expiry step, so a request that has just timed out
        // reads Expired rather than New Request or Pending.
        if(!editMode && !confirmMode)
        {
        	if(c.getStatus().equals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST))
        	{
        		contactStatus.setText("New Request");
        		// The whole row blinks, and only while the incoming request is still pending.
        		v.startAnimation(blinkanimation);
        	}
        	if(c.getStatus().equals(ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT) || c.getStatus().equals(ContactStatus.PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT))
        	{
        		contactStatus.setText("Expired");
        	}
        	if(c.getStatus().equals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST))
        	{
        		contactStatus.setText("Pending");
        	}
        	
        	// The name was set without the bullet above, so a recycled row drops the bullet when
        	// the new contact has nothing unread.
        	if(c.getHasNewUnreadMessage())
        	{
        		contactName.setText(c.getDisplayName() + "\u2022");
        	}
        	
        }

        // The buttons are looked up and wired only in edit mode. Each is tagged with this contact
        // so the shared edit and delete handlers know which contact was tapped.
        if(editMode)
		{
        	editBar.setVisibility(View.VISIBLE);
        	btnEditContact = (Button)v.findViewById(R.id.btnEditContact);
    		btnEditContact.setOnClickListener(btnEditContactOnClick);
        	btnEditContact.setTag(c);
        
        	btnDeleteContact = (Button)v.findViewById(R.id.btnDeleteContact);
    		btnDeleteContact.setOnClickListener(btnDeleteContactOnClick);
        	btnDeleteContact.setTag(c);    
		}
		else
		{
			editBar.setVisibility(View.GONE);
		}
		
		confirmBar = (LinearLayout)v.findViewById(R.id.confirm_bar);
		
        // As in edit mode, decline and accept are tagged with this contact. Both flags may be on
        // at once, which shows both bars.
        if(confirmMode)
        {
        	confirmBar.setVisibility(View.VISIBLE);
 
        	btnDeclineContact = (Button)v.findViewById(R.id.btnDeclineContact);
			btnDeclineContact.setOnClickListener(btnDeclineContactOnClick);
        	btnDeclineContact.setTag(c);
        	        	
			btnAcceptContact = (Button)v.findViewById(R.id.btnAcceptContact);
			btnAcceptContact.setOnClickListener(btnAcceptContactOnClick);
        	btnAcceptContact.setTag(c);
		}
        else
        {
        	confirmBar.setVisibility(View.GONE);
        }
        
        // Cleared before the status check so a recycled row that belonged to an accepted contact
        // does not stay clickable. Only PT_ACCEPTED_BUDDY_REQUEST and PT_CONTACT_ACCEPTED_REQUEST
        // contacts respond to taps on the bar.
        contactBar.setOnClickListener(null);
        contactBar.setTag(c);        
        if(c.getStatus().equals(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST) || c.getStatus().equals(ContactStatus.PT_CONTACT_ACCEPTED_REQUEST))
        {
        	contactBar.setOnClickListener(contactBarOnClick);
        }
		
		
		return v;
	}

	/**
	 * These getters and setters only hold the reference; setting null stops that event from being
	 * delivered.
	 */
	public OnContactClickEventListener getOnContactClickEventListener() {
		return onContactClickEventListener;
	}

	public void setOnContactClickEventListener(
			OnContactClickEventListener onContactClickEventListener) {
		this.onContactClickEventListener = onContactClickEventListener;
	}

	public OnAcceptEventListener getOnAcceptEventListener() {
		return onAcceptEventListener;
	}

	public void setOnAcceptEventListener(
			OnAcceptEventListener onAcceptEventListener) {
		this.onAcceptEventListener = onAcceptEventListener;
	}

	public OnDeclineEventListener getOnDeclineEventListener() {
		return onDeclineEventListener;
	}

	public void setOnDeclineEventListener(
			OnDeclineEventListener onDeclineEventListener) {
		this.onDeclineEventListener = onDeclineEventListener;
	}

	public OnDeleteEventListener getOnDeleteEventListener() {
		return onDeleteEventListener;
	}

	public void setOnDeleteEventListener(
			OnDeleteEventListener onDeleteEventListener) {
		this.onDeleteEventListener = onDeleteEventListener;
	}

	public OnEditEventListener getOnEditEventListener() {
		return onEditEventListener;
	}

	public void setOnEditEventListener(OnEditEventListener onEditEventListener) {
		this.onEditEventListener = onEditEventListener;
	}

	public OnLockUnlockEventListener getOnLockUnlockEventListener() {
		return onLockUnlockEventListener;
	}

	public void setOnLockUnlockEventListener(
			OnLockUnlockEventListener onLockUnlockEventListener) {
		this.onLockUnlockEventListener = onLockUnlockEventListener;
	}

}
