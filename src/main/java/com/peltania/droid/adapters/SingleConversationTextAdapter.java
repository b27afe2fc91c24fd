/*
 * Binds each ChatMessage to one chat row, showing it in the outgoing block when its sender is the
 * app's own JID and in the incoming block otherwise, and hiding the other block. For every row
 * getView turns the message's expiry into a countdown label. Outgoing rows also get a read,
 * delivered or sent status and a yellow tint once expired. Binding an unread incoming message
 * sends a read receipt through the service, marks the message read, restarts its expiry if it
 * expires after reading, and writes it back with ChatMessage.update().
 */
package com.peltania.droid.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.model.ChatMessage;

import java.util.List;

public class SingleConversationTextAdapter extends ArrayAdapter<ChatMessage> {

	private static final String LOG = "SingleConversationTextAdapter";
	private int rowView = 0;
	private LayoutInflater vInflater;
	private List<ChatMessage> items;
	private Context ctxt;

	/**
	 * getView overwrites these lookups on every call, so they only hold the last row bound.
	 */
	private LinearLayout chatInLayout;
	private LinearLayout chatOutLayout;
	private ImageView chatStatusIcon;
	private LinearLayout chatOutTextLayout;

	private TextView messageIn;
	private TextView viewChatInTime;
	private TextView messageOut;
	private TextView viewChatOutTime;
	private float dpWidth;

	private AlphaAnimation blinkanimation;

	public SingleConversationTextAdapter(Context context, int rowViewId, List<ChatMessage> items) {
		super(context, rowViewId, items);
		rowView = rowViewId;
		this.items = items;
		vInflater = LayoutInflater.from(context.getApplicationContext());

		// Fades from full to half opacity over 500 ms, then one reverse repeat brings it back, a
		// one-second cycle.
		blinkanimation = new AlphaAnimation(1.0f, 0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(1);
		blinkanimation.setRepeatMode(Animation.REVERSE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(LOG, "getView()");
		DisplayMetrics metrics;
		metrics = Resources.getSystem().getDisplayMetrics();
		// Caps both bubbles at two thirds of the screen width in pixels, using integer arithmetic:
		// a 1080-pixel-wide screen gives 720.
		float dpWidth = metrics.widthPixels * 2 / 3;
		int maxWidth = (int) dpWidth;
		View v = convertView;
		if (convertView == null) {
			v = vInflater.inflate(rowView, null);
		}

		final ChatMessage c = items.get(position);
		Log.d(LOG, "getView() --> c.getTextMessage() --> " + c.getTextMessage());
		v.setTag(c);

		chatInLayout = (LinearLayout) v.findViewById(R.id.chat_in_layout);
		chatOutLayout = (LinearLayout) v.findViewById(R.id.chat_out_layout);
		chatStatusIcon = (ImageView) chatOutLayout.findViewById(R.id.chat_status_icon);
		chatOutTextLayout = (LinearLayout) chatOutLayout.findViewById(R.id.chat_out_layout);

		messageIn = (TextView) chatInLayout.findViewById(R.id.view_chat_in);
		messageIn.setMaxWidth(maxWidth);
		viewChatInTime = (TextView) chatInLayout.findViewById(R.id.view_chat_in_time);

		messageOut = (TextView) chatOutTextLayout.findViewById(R.id.view_chat_out);
		messageOut.setMaxWidth(maxWidth);
		viewChatOutTime = (TextView) chatOutTextLayout.findViewById(R.id.view_chat_out_time);

		// Remaining lifetime in milliseconds; it is negative once expires has passed.
		long expireIn = (c.getExpires() - System.currentTimeMillis());

		// Messages that expire after reading keep their full lifetime until read
		if ((c.getExpAftRead() == 1) && (c.getRead() == false))
			expireIn = (c.getTTL() - 1);

		// Integer division truncates, so 90 minutes left (5,400,000 ms) gives hoursLeft 1 and
		// minutesLeft 90.
		long hoursLeft = expireIn / 3600000;
		long minutesLeft = expireIn / 60000;
		long secondsLeft = expireIn / 1000;

		Boolean expired = (expireIn <= 0);
		String expireText;

		// The truncated count is shown plus one: 90 minutes shows "2 h", 90 seconds "2 m" and 45
		// seconds "1 m". Anything under 30 seconds, negative values included, shows ":30" unless
		// the expired check below replaces it.
		if (hoursLeft >= 1)
			expireText = Long.toString(Math.round(hoursLeft) + 1) + " h";
		else if (minutesLeft >= 1)
			expireText = Long.toString(Math.round(minutesLeft) + 1) + " m";
		else if (secondsLeft >= 30) {
			expireText = "1 m";
		} else
			expireText = ":30";

		// Expired replaces the countdown, but a dwr of 2 then overrides both and clears expired,
		// so such rows never get the expired styling.
		if (expired)
			expireText = ":00";

		if (c.getDwr() == 2) {
			expireText = ":15";
			expired = false;
		}

		if (c.getFromJID().equals(Peltania.getInstance().getJID())) {
			messageOut.setText(c.getTextMessage());
			chatOutLayout.setVisibility(View.VISIBLE);
			// Status priority is read, then delivered, then sent. For delivered and sent, a dwr of
			// 1 replaces the whole label with "Dwr".
			if (c.getRead()) {
				expireText = "read   " + expireText;
				viewChatOutTime.setText(expireText);
			} else if (c.getReceived()) {
				expireText = "delivered   " + expireText;
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			} else {
				expireText = "sent   " + expireText;
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			}
			if (expired && (c.getDwr() == 0)) {
				messageOut.setTextColor(Color.YELLOW);
				chatStatusIcon.setImageResource(R.drawable.icon_expired);

			} else {
				// A recycled row may still carry an expired message's colour and icon
				messageOut.setTextColor(messageIn.getTextColors());
				chatStatusIcon.setImageDrawable(null);
			}
			chatInLayout.setVisibility(View.GONE);
		} else {
			messageIn.setText(c.getTextMessage());
			viewChatInTime.setText(expireText);
			chatInLayout.setVisibility(View.VISIBLE);
			chatOutLayout.setVisibility(View.GONE);
			// Runs on every bind of an unread incoming row. read is set only after sendReadMessage
			// returns, so if the send throws the message stays unread and the receipt is tried
			// again on the next bind.
			if (!c.getRead()) {
				try {
					Peltania.getInstance().getService().sendReadMessage(c.getFromJID(), c.getMessageId());
					c.setRead(true);
					if (c.getExpAftRead() == 1)
						c.setExpires(System.currentTimeMillis() + expireIn);
					c.update();
				} catch (Exception e) {
					Log.e(LOG, "getView() --> read receipt or update failed --> " + e.getMessage());
				}
			}
		}

		if ((c.getTextMessage() == null) || (c.getTextMessage().equals("")) || (c.getTextMessage().isEmpty())) {
			chatInLayout.setVisibility(View.GONE);
			chatOutLayout.setVisibility(View.GONE);
		}
		return v;
	}
}
