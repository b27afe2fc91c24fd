/*
 * Binds each Contact to a conversation row that shows the contact's name in a thin font, with a
 * bullet appended when there is an unread message. Taps on the row go to a single registered
 * listener. The whole row view is tagged with its Contact, and one shared click handler reads that
 * tag back to pass the contact on.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.Contact;

import java.util.List;

@SuppressLint("NewApi")
public class ConversationListAdapter extends ArrayAdapter<Contact>
{
	private static final String LOG = "ConversationListAdapter";
	
	private TextView contactName;
    private LinearLayout conversationBar;
    
    private AlphaAnimation blinkanimation;
	    
    private int rowView = 0;
    
    
	/**
	 * May stay null, in which case fireContactClickEvent ignores the tap.
	 */
	private OnContactClickEventListener onContactClickEventListener;

	
	/**
	 * Shared by every row; the contact comes from the tag that getView sets on the row view.
	 */
	private View.OnClickListener contactOnClick = new View.OnClickListener() {public void onClick(View v)  {fireContactClickEvent((Contact)v.getTag());	} };
	
	private List<Contact> items;
	private LayoutInflater vInflater;
	
	// This inner interface is our expression of how the containing activity will catch these events
	public interface OnContactClickEventListener { public abstract void onContactClickEvent(Contact item); }
	
	public ConversationListAdapter(Context context, int rowViewResourceId, List<Contact> items)
	{
		super(context,rowViewResourceId, items);	

		this.rowView = rowViewResourceId;
		this.items = items;
		vInflater = LayoutInflater.from(context.getApplicationContext());
		blinkanimation = new AlphaAnimation(1.0f,0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
		blinkanimation.setRepeatMode(Animation.REVERSE);
	}

	private void fireContactClickEvent(Contact c)
	{
		if(onContactClickEventListener != null)
		{
			onContactClickEventListener.onContactClickEvent(c);
		}	
	}

	public OnContactClickEventListener getOnContactClickEventListener() {
		return onContactClickEventListener;
	}

	public void setOnContactClickEventListener(
			OnContactClickEventListener onContactClickEventListener) {
		this.onContactClickEventListener = onContactClickEventListener;
	}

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
		
		// Every row is clickable whatever the contact's status, and the handler sits on the row
		// view itself, not on the inner bar.
		v.setOnClickListener(contactOnClick);
		
		
		// The name is set without the bullet on each bind, before the unread check, so a recycled
		// row does not keep another contact's bullet.
		contactName = (TextView)v.findViewById(R.id.contact_name);
		contactName.setText(c.getDisplayName());
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/helveticaNeueThin.ttf");

		contactName.setTypeface(myTypeface);
        
		
		conversationBar = (LinearLayout)v.findViewById(R.id.contact_bar);
		
		// Turns the inner bar blue on ACTION_DOWN and back to transparent on ACTION_UP. It returns
		// false, so the listener does not claim the touch itself.
		conversationBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(Color.rgb(72, 177, 235));
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
        
        if(c.getHasNewUnreadMessage())
        {
        	contactName.setText(c.getDisplayName() + "\u2022");
        }
		
		return v;
	}
}
