/*
 * Binds picture chat messages to rows that hold both an outgoing and an incoming layout, and picks
 * one by whether the sender JID equals the app's own JID. Each row shows the fixed pt_pic
 * drawable, which opens the message's picture full screen when tapped, plus a time-left label
 * derived from the message's expiry. Outgoing rows prefix that label with a read, delivered or
 * sent state. Binding an unread incoming row sends a read receipt and marks the message read and
 * saved. Rows whose message has no picture are hidden in both layouts.
 */
package com.peltania.droid.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.activities.FullScreenView;
import com.peltania.droid.model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class SingleConversationPicAdapter extends ArrayAdapter<ChatMessage>
{
	private static final String LOG = "SingleConversationPicAdapter";
	private LinearLayout chatInLayout;
	private LinearLayout chatOutLayout;
	private LinearLayout chatOutImgLayout;
	private LinearLayout chatImageContainer;
	
	private ImageView chatStatusIcon;
	private ImageView chatImage;
	private ImageView imageIn;
	private ImageView imageOut;
	
	private TextView viewChatInTime;
	private TextView viewChatOutTime;
	
	private AlphaAnimation blinkanimation;
	    
    private int rowView = 0;
	
	private List<ChatMessage> items;
	private LayoutInflater vInflater;
	
	/**
	 * Context passed to the constructor, kept for screen metrics and for starting the full-screen
	 * activity.
	 */
	Context ctxt;
	
	public SingleConversationPicAdapter(Context context, int rowViewResourceId, List<ChatMessage> items)
	{
		super(context,rowViewResourceId, items);	

		this.rowView = rowViewResourceId;
		this.items = items;
		vInflater = LayoutInflater.from(context.getApplicationContext());
		ctxt = context;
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
		
		final ChatMessage c = items.get(position);
		v.setTag(c);
		
		chatInLayout = (LinearLayout)v.findViewById(R.id.chat_in_layout);
		chatOutLayout = (LinearLayout)v.findViewById(R.id.chat_out_layout);
		
		chatStatusIcon = (ImageView)chatOutLayout.findViewById(R.id.chat_status_icon);
		
		chatOutImgLayout = (LinearLayout)chatOutLayout.findViewById(R.id.chat_out_img_layout);
		
		imageIn = (ImageView)chatInLayout.findViewById(R.id.chat_in_image);
		
		viewChatInTime = (TextView)chatInLayout.findViewById(R.id.view_chat_in_time);
		
		imageOut = (ImageView)chatOutImgLayout.findViewById(R.id.chat_out_image);
		
		viewChatOutTime = (TextView)chatOutLayout.findViewById(R.id.view_chat_out_time);
		

		// Milliseconds until expiry; the value is negative once that time has passed.
		long expireIn = c.getExpires() - System.currentTimeMillis(); 

		
		if(c.getExpAftRead() == 1 && c.getRead() == false)
		{
			// Unread expire-after-read messages show their full TTL
			expireIn = c.getTTL() - 1;
		}
		
		// The label rounds up to the next whole unit. For example, 5,400,000 ms divides to 1 hour
		// and shows 2 h, 90,000 ms shows 2 m, 45,000 ms shows 1 m, and anything from 1 to 29,999
		// ms shows :30.
		long expireInHours = expireIn / 3600000L;
		long expireInMins = expireIn / 60000L;
		long expireInSeconds = expireIn / 1000L;
		Boolean expired = expireIn <= 0;
		String expireText = "";
		
		if(expireInHours >= 1)
		{
			expireText = Long.toString(Math.round(expireInHours) + 1) + " h";
		}
		else if (expireInMins >= 1)
			expireText =  Long.toString(Math.round(expireInMins) + 1) + " m";
		else if (expireInSeconds >= 30)
			expireText = "1 m";
		else
			expireText = ":30";

		// Overrides any label once time is up. Negative values fall through the chain above to :30
		// and are replaced here.
		if(expired)
			expireText = ":00";
		
		// A dwr of 2 forces the label to :15 and treats the message as not expired.
		if(c.getDwr() == 2)
		{
			expireText = ":15";
			expired = false;
		}

		
		// Scale the picture to 40% of the screen width
		if(c.getPicture() != null)
		{
			DisplayMetrics displaymetrics = ctxt.getResources().getDisplayMetrics();
			
			// Example: a 1080 px wide screen gives 432. A 2000 by 1500 picture is wider than tall,
			// so the ratio is 0.216 and it scales to 432 by 324, keeping its aspect ratio.
			int pixelSize = (int)Math.round(displaymetrics.widthPixels * 0.40);
			
	        Bitmap picIn = c.getPicture();

	        int picWidth = picIn.getWidth();
			int picHeight = picIn.getHeight();
	        
			// Resizing to fit screen
	        double ratio;
	        if(picWidth > picHeight)
			{
	        	ratio = (double)pixelSize / (double)picWidth;
				picWidth = pixelSize;
				picHeight = (int)Math.round(picIn.getHeight() * ratio);
			}
			else
			{
				ratio = (double)pixelSize / (double)picHeight;
				picHeight = pixelSize;
				picWidth = (int)Math.round(picIn.getWidth() * ratio);
			}

			picIn = Bitmap.createScaledBitmap(picIn, picWidth, picHeight, false);
		
		}
		
		// Messages sent by this user use the outgoing layout and hide the incoming one; all other
		// messages do the reverse.
		if(c.getFromJID().equals(Peltania.getInstance().getJID()))
		{
			Bitmap bMap = BitmapFactory.decodeResource(Peltania.getContext().getResources(), R.drawable.pt_pic);
			imageOut.setImageBitmap(bMap);
				
				// On tap, compresses the message's picture to JPEG at quality 100 and passes the
				// bytes as the BIG_PIC extra. It records the picture id and sets
				// Peltania.goingToCamera before starting FullScreenView, and
				// FLAG_ACTIVITY_NEW_TASK allows the start even when ctxt is not an Activity.
				imageOut.setOnClickListener(new View.OnClickListener() {public void onClick(View v)		{
					
						Intent i = new Intent(ctxt, FullScreenView.class);
						
						Bitmap photo = c.getPicture();
						
						Peltania.currentFullScreenPictureId = c.getPictureId();
						
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 100, bs);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("BIG_PIC", bs.toByteArray());
						
						Peltania.goingToCamera = true;
						ctxt.startActivity(i);
					} });
	
			chatOutLayout.setVisibility(View.VISIBLE);
			// A recycled row may still carry another message's colour and icon
			viewChatOutTime.setTextColor(viewChatInTime.getTextColors());
			chatStatusIcon.setImageDrawable(null);
			
			//Read indicator
			if (c.getRead())
			{
				expireText = "read   " + expireText;					
				viewChatOutTime.setText(expireText);
			}
			else if (c.getReceived())
			{
				expireText = "delivered   " + expireText;					
				viewChatOutTime.setText(expireText);	
				if (c.getDwr() == 1) {viewChatOutTime.setText("Dwr");}
			}
			else
			{
				chatStatusIcon.setImageResource(R.drawable.icon_sent);
				expireText = "sent   " + expireText;					
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {viewChatOutTime.setText("Dwr");}
			}
			
			
			//Expired indicator
			if (expired && c.getDwr() == 0) 
			{
				// Expired outgoing messages get a yellow label and the expired icon, but only when
				// dwr is 0.
				viewChatOutTime.setTextColor(Color.YELLOW);	
				chatStatusIcon.setImageResource(R.drawable.icon_expired);					
			}
			
			
			
			
			chatInLayout.setVisibility(View.GONE);
		}
		else
		{
			Bitmap bMap = BitmapFactory.decodeResource(Peltania.getContext().getResources(), R.drawable.pt_pic);
			imageIn.setImageBitmap(bMap);

				
				// Same full-screen handler as in the outgoing branch, bound to this message.
				imageIn.setOnClickListener(new View.OnClickListener() {public void onClick(View v)		{
					
					Intent i = new Intent(ctxt, FullScreenView.class);
					
					Bitmap photo = c.getPicture();
					
					Peltania.currentFullScreenPictureId = c.getPictureId();
					
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bs);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("BIG_PIC", bs.toByteArray());
					
					Peltania.goingToCamera = true;
					ctxt.startActivity(i);
				} });
			
			viewChatInTime.setText(expireText);
			chatInLayout.setVisibility(View.VISIBLE);
			chatOutLayout.setVisibility(View.GONE);
			
			if (!c.getRead())
			{
				// If this message has not yet been read, send a read receipt
				try 
				{
					// If sendReadMessage throws, setRead is never reached, so the message stays
					// unread and the receipt is tried again the next time the row is bound.
					Peltania.getInstance().getService().sendReadMessage(c.getFromJID(), c.getMessageId());
					c.setRead(true);
					// Expire-after-read messages start their countdown now
					if(c.getExpAftRead() == 1)
					{
						// expireIn still holds TTL minus 1 from above. For example, a TTL of
						// 60,000 makes the message expire 59,999 ms after this moment.
						c.setExpires(System.currentTimeMillis() + expireIn);
					}
					
					c.update();
				}
				catch (Exception e) 
				{
					Log.e(LOG, "getView() --> read receipt or update failed --> " + e.getMessage());
				}
			}
		}
		
		// Checked last so that it overrides the visibility set in either branch.
		if (c.getPicture() == null)
		{
			chatInLayout.setVisibility(View.GONE);
			chatOutLayout.setVisibility(View.GONE);
		}
		
		return v;
	}
}
