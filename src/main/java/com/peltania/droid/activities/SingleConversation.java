/*
 * Shows one chat thread in a window that blocks screenshots, with a text tab and a pics tab, and
 * sends text or picture messages to that contact. Each send saves a local ChatMessage and builds a
 * matching PTMessage packet with an id made from the same timestamp and the same expiry settings,
 * sends the packet through the app service and asks PTAPI for a push notification. Pictures come
 * back through onActivityResult; they are downsampled on decode and scaled to
 * Peltania.IMAGE_RESIZE_TARGET. A gallery picture is previewed first, while a camera picture is
 * rotated from its EXIF data and uploaded at once. The open contact is shared through Peltania.c
 * and the static thisConversation. displayConversationWith rebinds the views and rebuilds both
 * list adapters each time it runs, so it must run after setContentView.
 */
package com.peltania.droid.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.peltania.api.PTAPI;
import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.adapters.SingleConversationPicAdapter;
import com.peltania.droid.adapters.SingleConversationTextAdapter;
import com.peltania.droid.model.ChatMessage;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.Conversation;
import com.peltania.droid.model.PTMessage;
import com.peltania.utils.OnSwipeTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SingleConversation extends PeltaNiaBaseActivity {
	@SuppressWarnings("WeakerAccess")
	private static final String LOG = "SingleConversation";
    @SuppressWarnings("WeakerAccess")
	public static final int NOTIFICATION_ID = 121212;
	/**
	 * Set true in onStart and onResume and false in onPause and onStop; other code reads it
	 * through getActive.
	 */
	private static boolean active = false;
	/**
	 * Remembers which tab was last chosen, so that onResume can restore the pics tab in a new
	 * instance of this activity.
	 */
	private static boolean isShowingPicture = false;
	/**
	 * Request codes that onActivityResult uses to tell a gallery result from a camera result.
	 */
	private static int GALLERY_PICTURE = 2000;
	private static int CAMERA_REQUEST = 2001;
	/**
	 * The camera writes its output file to this Uri. Because the field is static it belongs to the
	 * class rather than to an instance, so while the process lives a recreated activity still has
	 * the path when the result arrives.
	 */
	private static Uri imageUri;
	/**
	 * Last contact shown, set by displayConversationWith and onResume and exposed through
	 * getThisConversation.
	 */
	private static Contact thisConversation;
	private Intent activityIntent;
	private ViewFlipper viewFlipper;
	private ListView convoTextListView;
	private ListView convoPicListView;
	private EditText editSendMessage;
	private Button btnSendMessage;
	private ImageButton btnSendPicture;
	/**
	 * A single list shared by both adapters: the text list and the pic list both show this same
	 * list of messages.
	 */
	private ArrayList<ChatMessage> chatMessages;
	private SingleConversationTextAdapter convoTextAdapter;
	private SingleConversationPicAdapter convoPicAdapter;
	private Contact currentConversation;
	private String toJID;
	private String fromJID;
	private TextView textHeader;
	private ViewFlipper viewFlipperRoot;
	private ImageView viewPreviewImage;
	private Button btnSendPic;
	private Button btnCancelSendPic;
	private Button btnClear;
	private Button btnTextTab;
	private Button btnPicTab;
	/**
	 * The picture that is waiting to be sent. onActivityResult sets it, previewImage shows it, and
	 * uploadPhotoAndSendMessage clears it after saving.
	 */
	private Bitmap bitmap;
	private ProgressDialog progress;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPreviewImage.setImageBitmap(null);
			progress.dismiss();
			returnToPicView();
		}
	};

	@Override
	public void onBackPressed() {
		// Finishes this screen and then opens the conversation list, instead of going back to
		// whatever screen was below it.
		super.finish();
		startConvosActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(LOG, "onCreate()");
		// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.convo_single_tabs);

		TextView textStatusBar = (TextView) findViewById(R.id.textStatusBar);
		textStatusBar.setText(Peltania.lastStatus);
		currentConversation = null;
		editSendMessage = (EditText) findViewById(R.id.editSendMessage);
		// Sentence capitalisation together with multi-line input; setSingleLine(false) below keeps
		// the box growing as the user types.
		editSendMessage.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editSendMessage.setSingleLine(false);
		
		ListView convoTextList = (ListView) findViewById(R.id.conversation_text_list_view);
		// A right swipe on the text list acts like tapping the Convos button. The other directions
		// do nothing, and the touch result comes from the listener's gestureDetector.
		convoTextList.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeRight() {
				ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
				btnConvos.performClick();
			}

			@Override
			public void onSwipeLeft() {
			}

			@Override
			public void onSwipeBottom() {
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}

		});

		ListView convoPicList = (ListView) findViewById(R.id.conversation_pic_list_view);
		// Same swipe handling as the text list, so a right swipe from either tab goes back to the
		// conversation list.
		convoPicList.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeRight() {
				ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
				btnConvos.performClick();
			}

			@Override
			public void onSwipeLeft() {
			}

			@Override
			public void onSwipeBottom() {
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}

		});
		
		textHeader = (TextView) findViewById(R.id.text_header);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/helveticaNeueThin.ttf");
		textHeader.setTypeface(myTypeface);
	    // Touching the header acts like tapping the Convos button.
	    textHeader.setOnTouchListener(labelClickListener);
	}

	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the thread clears its pending notification.
		manager.cancel(NOTIFICATION_ID);
		// Purges expired messages first. If the picture open full screen was one of them, that
		// screen is closed and the full-screen id is reset, so it can no longer show a deleted
		// picture.
		deletedPicIds = ChatMessage.deleteExpired();
		if(deletedPicIds.size()>0){
			boolean isShowingPic = deletedPicIds.contains(Peltania.currentFullScreenPictureId);
			if(isShowingPic){
				Peltania.currentFullScreenPictureId=-1;
				Peltania.goingToCamera=false;
				Peltania.fullScreenActivity.finish();
			}
		}
		super.onResume();
		// bindControls must run before displayConversationWith, which uses the list views and
		// header it looks up.
		this.bindControls();
		Peltania.currentFullScreenPictureId=-1;
		// Uses Peltania.c or the intent extra first, then falls back to Peltania.c. If neither has
		// a contact, no conversation is drawn.
		currentConversation = getCurrentConversation();
		if (currentConversation == null) {
			currentConversation = Peltania.c;
		}
		if (currentConversation != null) {
			displayConversationWith(currentConversation);
		}

		thisConversation = currentConversation;

		// Restores the tab last chosen. The button colours are swapped so that the selected tab is
		// white with blue text.
		if (isShowingPicture) {
			viewFlipper.setDisplayedChild(1);
			btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
			btnTextTab.setTextColor(getResources().getColor(R.color.white));
			btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
			btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
			btnPicTab.setText("pics");
		}
		else {
			btnTextTab.setBackgroundResource(R.drawable.button_white_ios);
			btnTextTab.setTextColor(getResources().getColor(R.color.peltania_blue));
			btnPicTab.setBackgroundResource(R.drawable.button_blue_ios);
			btnPicTab.setTextColor(getResources().getColor(R.color.white));
			btnTextTab.setText("text");
			viewFlipper.setDisplayedChild(0);
		}
		active = true;
	}

	/**
	 * Looks up every view again and reattaches its listener. It is called from onResume and from
	 * each displayConversationWith, so the fields always point at the current layout.
	 */
	public void bindControls() {
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/helveticaNeueThin.ttf");
		viewFlipperRoot = (ViewFlipper) findViewById(R.id.view_flipper_root);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		textHeader = (TextView) findViewById(R.id.text_header);
		viewPreviewImage = (ImageView) findViewById(R.id.view_preview_image);

		btnSendPic = (Button) findViewById(R.id.btnSendPic);
		btnSendPic.setOnClickListener(this.btnSendPicOnClickListener);
		
		btnCancelSendPic = (Button) findViewById(R.id.btnCancelSendPic);
		btnCancelSendPic.setOnClickListener(this.btnCancelSendPicOnClickListener);
		
		btnTextTab = (Button) findViewById(R.id.btnTextTab);
		btnTextTab.setOnClickListener(this.btnTextTabOnClickListener);
		btnTextTab.setTypeface(myTypeface);
		
		btnPicTab = (Button) findViewById(R.id.btnPicTab);
		btnPicTab.setOnClickListener(this.btnPicTabOnClickListener);
		btnPicTab.setTypeface(myTypeface);
		
		btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this.btnClearOnClickListener);
		btnClear.setTypeface(myTypeface);
		
	    btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
		btnSendMessage.setOnClickListener(this.sendMessageOnClickListener);
		
		btnSendPicture = (ImageButton) findViewById(R.id.btnSendPicture);
		btnSendPicture.setOnClickListener(this.sendPictureOnClickListener);
		
	    editSendMessage = (EditText) findViewById(R.id.editSendMessage);
		convoTextListView = (ListView) findViewById(R.id.conversation_text_list_view);
		convoPicListView = (ListView) findViewById(R.id.conversation_pic_list_view);
		
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches both adapters while paused. onResume builds new ones through
		// displayConversationWith.
		convoTextListView.setAdapter(null);
		convoPicListView.setAdapter(null);
		active = false;
	}

	
	private OnClickListener btnCancelSendPicOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			returnToPicView();
		}
	};

	/**
	 * Sends the previewed picture, after confirmation if confirmation is turned on.
	 */
	private OnClickListener btnSendPicOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Peltania.lastStatusCode != Peltania.COMM_STATUS_CONNECTED && Peltania.getInstance().isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(), "No Internet Serivce.  Please wait a moment and try again, or switch to Wifi.", Toast.LENGTH_SHORT).show();
			} else {
				confirmAndSend(new Runnable() {
					public void run() {
						uploadPhotoAndSendMessage();
					}
				});
			}
		}
	};

	/**
	 * Runs the send at once, or, with confirmation texting on, only after the user confirms the
	 * contact it goes to.
	 */
	private void confirmAndSend(final Runnable send) {
		// When the confirmation preference is off, the send runs at once. Otherwise the dialog's
		// Cancel button only closes the dialog and nothing is sent.
		if (!Peltania.getInstance().getBoolPref(Peltania.PREFS_CONFIRMATION_MSG)) {
			send.run();
			return;
		}
		builder = new AlertDialog.Builder(this);
		builder.setMessage("Send to " + currentConversation.getDisplayName() + "?").setTitle("Confirm");
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				send.run();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds and sends a picture message for the current bitmap. When haveInternet is false
	 * nothing happens and the bitmap is kept.
	 */
	private void uploadPhotoAndSendMessage(){
        Log.d(LOG, "uploadPhotoAndSendMessage()");
        if(haveInternet()){
		ChatMessage cm = new ChatMessage();
		// Uses thisConversation only when currentConversation is null. In every other case
		// Peltania.c is used, even if currentConversation is already set.
		if (currentConversation == null && thisConversation != null) {
			currentConversation = thisConversation;
		} else {
			currentConversation = Peltania.c;
		}
		// Both ids are read here on the main thread, so the worker thread below uses the values as
		// they were when the send began.
		toJID = currentConversation.getJID();
		fromJID = Peltania.getInstance().getJID();

		cm.setFromJID(fromJID);
		cm.setToJID(toJID);

		Date nowMM = new Date();
		// The message id is the send time in milliseconds, so two sends within the same
		// millisecond get the same id.
		cm.setMessageId(Long.toString(nowMM.getTime()));
		cm.setTextMessage("");
		cm.setPicture(bitmap);
		int exp = Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP);

		long now = System.currentTimeMillis();
		cm.setMessageSendTime(now);
		// Expiry is given in seconds: for example a setting of 60 gives 60000 ms, so the message
		// expires one minute after the send. For the delete-when-read setting the value is first
		// multiplied by MESSAGE_DELETE_AFTER_READ_TIME.
		long expireMS = exp * 1000L;
		if (exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
			expireMS *= Peltania.MESSAGE_DELETE_AFTER_READ_TIME;
		}
		cm.setExpires(now + expireMS);
		// Stored as 1 or 0 flags, so the saved record keeps both expiry modes.
		cm.setDwr(exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ ? 1 : 0);
		boolean expAfterRead = Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ);
		cm.setExpAftRead(expAfterRead ? 1 : 0);

		// Upload must finish before the save and the packet, because both carry the returned image
		// id. All three run off the main thread, so the screen does not freeze during the upload; the
		// preview closes at once, so the same picture cannot be sent twice meanwhile.
		viewFlipperRoot.setDisplayedChild(0);
		new Thread() {
			@Override
			public void run() {
		int imageId = PTAPI.getInstance().uploadPhoto(toJID, cm.getPicture());
        Log.d(LOG, "uploadPhotoAndSendMessage() --> imageId = " + imageId);
		cm.setPictureId(imageId);
		cm.save();
		// Cleared after saving, so the same picture is not offered again for sending.
		bitmap = null;

		// Create the xml message to send it
		PTMessage pm = new PTMessage();
		pm.setFrom(fromJID);
		pm.setTo(toJID);
		// Packet id is the sender's plain JID, an underscore and the local message id, for example
		// "user_1700000000000". This ties the packet to the saved row.
		String msgId = Peltania.getInstance().getPlainJID() + "_" + cm.getMessageId();
		pm.setMessageID(msgId);
		pm.setType(PTMessage.Type.chat);
		pm.setImageRefID(Integer.toString(imageId));

		int msgTTL = Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP);
		if (expAfterRead) {
			// Expire-after-read is signalled by a negative TTL, for example 60 becomes "-60". A
			// TTL of 0 is not changed by this.
			msgTTL = msgTTL * -1;
		}
		pm.setMessageTTL(Integer.toString(msgTTL));
		pm.setMessageSendTime(Peltania.XMLDateFormat.format(now));

        Log.d(LOG, "uploadPhotoAndSendMessage() --> sendXMPPPacket() ");
		Peltania.getInstance().getService().sendXMPPPacket(pm);

        Log.d(LOG, "uploadPhotoAndSendMessage() --> sendPushNotification() ");
		PTAPI.getInstance().sendPushNotification(toJID, "You have a new message.");

		// Views may only be changed on the main thread, so the list refresh and the page switch
		// are posted back to it.
		runOnUiThread(new Runnable() {
			public void run() {
				returnToPicView();
			}
		});
			}
		}.start();
		}
	}

	private OnClickListener sendMessageOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Peltania.lastStatusCode != Peltania.COMM_STATUS_CONNECTED && Peltania.getInstance().isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(), "No Internet Serivce.  Please wait a moment and try again, or switch to Wifi.", Toast.LENGTH_SHORT).show();
			} else {
				// An empty box sends nothing, but text made only of whitespace is still sent.
				if(!editSendMessage.getText().toString().isEmpty()){
				confirmAndSend(new Runnable() {
					public void run() {
						sendMessage();
					}
				});
				}
			}
		}
	};

	private OnClickListener sendPictureOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendPictureMessage();
		}
	};
	
	private OnClickListener btnClearOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Only clears the stored conversation when a contact is open.
			if (null != currentConversation) {
				Conversation.clear(currentConversation);
			}
		}
	};	
	
	private OnClickListener btnTextTabOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the text page and stores the choice in the static isShowingPicture, so that
			// onResume can restore it.
			btnTextTab.setBackgroundResource(R.drawable.button_white_ios);
			btnTextTab.setTextColor(getResources().getColor(R.color.peltania_blue));
			btnPicTab.setBackgroundResource(R.drawable.button_blue_ios);
			btnPicTab.setTextColor(getResources().getColor(R.color.white));
			btnTextTab.setText("text");
			viewFlipper.setDisplayedChild(0);
			isShowingPicture = false;
		}
	};
	
	private OnClickListener btnPicTabOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the pics page. Setting the text to "pics" removes any new-message dot that
			// displayCurrentConversation added.
			btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
			btnTextTab.setTextColor(getResources().getColor(R.color.white));
			btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
			btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
			btnPicTab.setText("pics");
			viewFlipper.setDisplayedChild(1);
			isShowingPicture = true;
		}
	};	
	
    private View.OnTouchListener labelClickListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
			btnConvos.performClick();
			// Returns false, so the touch is not marked as consumed.
			return false;
        }
    };	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File filePath;
        Log.d(LOG, "***back from camera");
		super.onActivityResult(requestCode, resultCode, data);
		// The service handle is fetched here but its result is not used.
		Peltania.getInstance().getService();
		boolean haveError = false;
		if (requestCode == GALLERY_PICTURE) {

			if (RESULT_OK == resultCode) {
				if (null != data) {
					String fileSrc;
					// Resolves the picked content Uri to a file path through the media DATA
					// column. Only local files are decoded; a path starting with "http" is
					// rejected with a toast.
					Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
					if (null != cursor) {
						// Only the first row is read, since a single picked item yields one row.
						cursor.moveToFirst();
						int idx = cursor.getColumnIndex(ImageColumns.DATA);

						if (-1 != idx) {
							fileSrc = cursor.getString(idx);
							cursor.close();
							// check to make sure this is a local file, not an http or cloud img.
							if (fileSrc == null || fileSrc.startsWith("http")) {
								Toast.makeText(getApplicationContext(), "Please select a picture from your Photos only.", Toast.LENGTH_SHORT).show();
								return;
							}
							try {
								bitmap = decodeFile(fileSrc);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						} else {
							cursor.close();
							Toast.makeText(getApplicationContext(), "Could Not Load Picture", Toast.LENGTH_SHORT).show();
							haveError = true;
						}
					} else {
						// With no cursor, the Uri path is loaded directly as a drawable. If that
						// gives no bitmap, the check below reports an error.
						BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), data.getData().getPath());
						bitmap = bmpDrawable.getBitmap();
					}

					if (null == bitmap) {
						haveError = true;
					}

					if (!haveError) {
						// Gallery pictures are shown in the preview page and are sent only when
						// the user taps Send there.
						bitmap = scaleImage(bitmap);
						previewImage();
					} else {
						Toast.makeText(getApplicationContext(), "Gallery picture error", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
				}
			} else if (RESULT_CANCELED == resultCode) {
				Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == CAMERA_REQUEST) { // if they hit the camera button

			if (RESULT_OK == resultCode) {
				String fileSrc = imageUri.getPath();

				try {
					// decodeFile only subsamples by a power of two, so scaleImage still has to
					// bring the result down to the target size.
					bitmap = decodeFile(fileSrc);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				if (null == bitmap) {
					Toast.makeText(getApplicationContext(), "Camera picture error", Toast.LENGTH_SHORT).show();
					return;
				}
				bitmap = scaleImage(bitmap);
				// now rotate it if it's a camera picture
				try {
					ExifInterface exif = new ExifInterface(imageUri.getPath());
					// A missing orientation tag gives null, which parseInt rejects. That
					// NumberFormatException is caught, so the picture is simply left unrotated.
					int orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						bitmap = rotateImage(bitmap, 90);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						bitmap = rotateImage(bitmap, 180);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						bitmap = rotateImage(bitmap, 270);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// delete the temporary file
				filePath = new File(imageUri.getPath());
				if (filePath.exists()) {
					filePath.delete();
				}
				// Camera pictures skip the preview and are uploaded straight away.
				uploadPhotoAndSendMessage();
			} else if (RESULT_CANCELED == resultCode) {
				Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}

		} 
        Log.d(LOG, "***going back to conversation");
		// Null when the activity was recreated; onResume, which follows, shows the conversation
		if (currentConversation != null)
			displayConversationWith(currentConversation);
	}

	private Intent pictureActionIntent;
	private void sendPictureMessage() {

		// Set before the source dialog opens, so it is set even if the user then picks Photos.
		Peltania.goingToCamera=true;
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("Send Photo");
		myAlertDialog.setMessage("Send your photo from:");

		myAlertDialog.setPositiveButton("Photos", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
				pictureActionIntent.setType("image/*");
				pictureActionIntent.putExtra("return-data", true);
				SingleConversation.this.startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
			}
		});

		myAlertDialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Take Picture from Camera

				File photoDir = getPhotoDirectory();

				// The camera saves its full-size output to this file, whose path is kept in
				// imageUri for onActivityResult.
				File file = new File(photoDir, "temp.jpg");
				imageUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                Log.d(LOG, "***STARTING CAMERA");
				SingleConversation.this.startActivityForResult(intent, CAMERA_REQUEST);
			}
		});

		myAlertDialog.show();
	}

	/**
	 * Returns an app-named folder under the public Pictures directory and creates it if needed. It
	 * returns null when storage is not mounted or the folder cannot be created, and shows a toast
	 * in the second case.
	 */
	private File getPhotoDirectory() {
		File outputDir = null;
		String externalStorageState = Environment.getExternalStorageState();
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			outputDir = new File(photoDir, getString(R.string.app_name));
			if (!outputDir.exists()) {
				if (!outputDir.mkdirs()) {
					Toast.makeText(this, "Failed to create directory " + outputDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					outputDir = null;
				}
			}
		}
		return outputDir;
	}	
	
	/**
	 * Sends the text in the input box. toJID and fromJID must already be set by
	 * displayConversationWith.
	 */
	private void sendMessage() {
		Peltania.isPictureMessage = false;
		if (haveInternet()) {
			ChatMessage cm = new ChatMessage();
			Date nowMM = new Date();
			cm.setMessageId(Long.toString(nowMM.getTime()));
			cm.setFromJID(fromJID);
			cm.setToJID(toJID);
			cm.setTextMessage(editSendMessage.getText().toString());
			int exp = Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP);

			long now = System.currentTimeMillis();
			cm.setMessageSendTime(now);
			long expireMS = exp * 1000L;
			if (exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
				expireMS *= Peltania.MESSAGE_DELETE_AFTER_READ_TIME;
			}
			cm.setExpires(now + expireMS);
			cm.setDwr(exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ ? 1 : 0);
			boolean expAfterRead = Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ);
			cm.setExpAftRead(expAfterRead ? 1 : 0);
			cm.save();
			// The message is added to the list at once, without waiting for the server.
			convoTextAdapter.add(cm);
			convoTextAdapter.notifyDataSetChanged();

			// Create the xml message to send it
			PTMessage pm = new PTMessage();
			pm.setFrom(fromJID);
			pm.setTo(toJID);

			String msgId = Peltania.getInstance().getPlainJID() + "_" + cm.getMessageId();
			pm.setMessageID(msgId);
			pm.setType(PTMessage.Type.chat);
			pm.setImageRefID("0");

			int msgTTL = Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP);
			if (expAfterRead) {
				msgTTL = msgTTL * -1;
			}
			pm.setMessageTTL(Integer.toString(msgTTL));
			// The body is read from the box again here, so the clear at the end must stay after
			// both reads.
			pm.addBody(PTMessage.getDefaultLanguage(), editSendMessage.getText().toString());
			pm.setMessageSendTime(Peltania.XMLDateFormat.format(now));

			Peltania.getInstance().getService().sendXMPPPacket(pm);

			// Assumes toJID contains '@': "user@host" gives "user" for the push call. Without an
			// '@', indexOf returns -1 and substring throws.
			String plainToJID = toJID.substring(0, toJID.indexOf("@"));
			PTAPI.getInstance().sendPushNotification(plainToJID, "You have a new message.");

			editSendMessage.getText().clear();
		}
	}

	/**
	 * Rebuilds the lists so that the new picture message appears, then shows root page 0, the
	 * conversation. Root page 1 is the preview.
	 */
	private void returnToPicView() {
		displayConversationWith(currentConversation);
		viewFlipperRoot.setDisplayedChild(0);
	}

	private void previewImage() {
		viewFlipperRoot.setDisplayedChild(1);
		viewPreviewImage.setImageBitmap(bitmap);
	}

	/**
	 * Refreshes the screen when a message arrives. A dot marks a tab that has a new message while
	 * the other tab is showing. Both new-message flags are reset even if no dot was drawn.
	 */
	public void displayCurrentConversation() {
		if (null != Peltania.c) {
			currentConversation = Peltania.c;
			thisConversation = currentConversation;
		}
		if (Peltania.hasNewTextMessage) {
			if(viewFlipper.getDisplayedChild() == 1){
				btnTextTab.setText("text\u2022");
			}
        }

        if (Peltania.hasNewPicMessage) {
			if(viewFlipper.getDisplayedChild()==0)
				btnPicTab.setText("pics\u2022");
        }
		Peltania.hasNewTextMessage=false;
		Peltania.hasNewPicMessage=false;
		
		if (null != currentConversation) {
			displayConversationWith(currentConversation);
		} else {
			if (null != thisConversation) {
				displayConversationWith(thisConversation);
			}
		}
		// A picture message that arrived by push switches to the pics tab, and isGCM is reset so
		// that this happens only once.
		if ((Peltania.isPictureMessage && Peltania.isGCM) || isShowingPicture) {
			Peltania.isGCM = false;
			viewFlipper.setDisplayedChild(1);
			btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
			btnTextTab.setTextColor(getResources().getColor(R.color.white));
			btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
			btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
		}
	}

	
	private void displayConversationWith(Contact contact) {
		// Each call rebinds the views and creates new adapters over a new query of the messages
		// with this contact, so the lists always reflect what is stored.
		this.bindButtons("Convos");
		this.bindControls();
		currentConversation = contact;
		thisConversation = contact;
		toJID = currentConversation.getJID();
		fromJID = Peltania.getInstance().getJID();
		textHeader.setText(contact.getDisplayName());
		// Both adapters are given this same list, each with its own row layout.
		chatMessages = ChatMessage.getMessagesWith(contact.getJID());
		convoTextAdapter = new SingleConversationTextAdapter(Peltania.getContext(), R.layout.convo_single_text_row, chatMessages);
		convoPicAdapter = new SingleConversationPicAdapter(Peltania.getContext(), R.layout.convo_single_pic_row, chatMessages);
		convoTextListView.setAdapter(convoTextAdapter);
		convoPicListView.setAdapter(convoPicAdapter);
        convoTextAdapter.notifyDataSetChanged();
        convoPicAdapter.notifyDataSetChanged();

	}

	public static boolean getActive() {
        Log.d(LOG, "getActive() --> Active = " + active);
		return active;
	}

	/**
	 * Returns null only when Peltania.c is null and the intent has no CONVERSATIONWITH extra.
	 */
	public Contact getCurrentConversation() {
		final Contact c;
		// Peltania.c takes priority over the intent extra. An extra found here is copied into
		// Peltania.c, so later calls skip the intent.
		if (Peltania.c != null) {
			c = Peltania.c;
		} else {
			this.activityIntent = this.getIntent();
			if (!this.activityIntent.hasExtra("CONVERSATIONWITH")) {
				c = null;
			} else {
				Peltania.c = (Contact) this.activityIntent.getSerializableExtra("CONVERSATIONWITH");
				c = Peltania.c;
			}
		}
		return c;
	}

	/**
	 * Shrinks the longer side to Peltania.IMAGE_RESIZE_TARGET and keeps the aspect ratio. For
	 * example, with a target of 800, a 1600x1200 image gets factor 0.5 and becomes 800x600. An
	 * image that is already within the target is returned unchanged, as the same object.
	 */
	private Bitmap scaleImage(Bitmap image) {

		Bitmap workImage = image;

		int curWidth = image.getWidth();
		int curHeight = image.getHeight();
		float scaleFactor;
		int newWidth;
		int newHeight;

		// only scale if the current size is larger than our target
		if (curWidth > curHeight) {
			// wider image
			if (curWidth > Peltania.IMAGE_RESIZE_TARGET) {
				Log.d(LOG, "current size = " + curWidth + "X" + curHeight);
				// calculate the scale factor
				scaleFactor = (float) Peltania.IMAGE_RESIZE_TARGET / curWidth;
				// scale width and height
				newWidth = Math.round(curWidth * scaleFactor);
				newHeight = Math.round(curHeight * scaleFactor);

				Log.d(LOG, "scale factor = " + scaleFactor + ", new size = " + newWidth + "X" + newHeight);
				workImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
			}
		} else {
			// taller image or square
			if (curHeight > Peltania.IMAGE_RESIZE_TARGET) {
				Log.d(LOG, "current size = " + curWidth + "X" + curHeight);
				// calculate the scale factor
				scaleFactor = (float) Peltania.IMAGE_RESIZE_TARGET / curHeight;
				// scale width and height
				newWidth = Math.round(curWidth * scaleFactor);
				newHeight = Math.round(curHeight * scaleFactor);

				Log.d(LOG, "scale factor = " + scaleFactor + ", new size = " + newWidth + "X" + newHeight);
				workImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
			}
		}

		return workImage;
	}


	@SuppressLint("NewApi")
	public void blinkPicButton() {
		// Animation only runs on Honeycomb and later; on older versions these calls do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btnPicTab = (Button) findViewById(R.id.btnPicTab);
			btnPicTab.startAnimation(this.blinkanimation);
		}
	}

	@SuppressLint("NewApi")
    public void blinkTextButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btnTextTab = (Button) findViewById(R.id.btnTextTab);
			btnTextTab.startAnimation(this.blinkanimation);
		}
	}

	public static Contact getThisConversation() {
		return thisConversation;
	}

	/**
	 * The first decode only reads the dimensions. The second decode subsamples by 2 raised to
	 * log2(longest side / target), rounded. For example, 3000 px with a target of 800 gives a
	 * ratio of 3.75, log2 about 1.91, rounded to 2, scale 4, so about 750 px. For 1000 px, log2
	 * 1.25 is about 0.32, which rounds to 0, so the scale is 1. If the file cannot be read, the
	 * dimensions stay at -1, the scale stays 1, and the second decode returns null to the caller.
	 */
	private Bitmap decodeFile(String t) throws Throwable {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(t, o);

		// Find the correct scale value. It should be a power of 2.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;

		if (height_tmp > Peltania.IMAGE_RESIZE_TARGET || width_tmp > Peltania.IMAGE_RESIZE_TARGET) {
			scale = (int) Math.pow(2, (int) Math.round(Math.log(Peltania.IMAGE_RESIZE_TARGET / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		// Decode bitmap with inSampleSize set

		return BitmapFactory.decodeFile(t, o2);

	}

	/**
	 * Rotates about the origin and filters the result. For 90 and 270 degrees the width and height
	 * swap.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Does the same two-pass subsampled decode as decodeFile, but through a content Uri. It
	 * returns null if the descriptor cannot be opened or the decode fails.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (fileDescriptor == null)
				return bm;
			try {
				BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

				// Find the correct scale value. It should be the power of 2.
				int width_tmp = options.outWidth;
				int height_tmp = options.outHeight;
				int scale = 1;

				if (height_tmp > Peltania.IMAGE_RESIZE_TARGET || width_tmp > Peltania.IMAGE_RESIZE_TARGET) {
					scale = (int) Math.pow(2, (int) Math.round(Math.log(Peltania.IMAGE_RESIZE_TARGET / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
				}

				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, o2);
				fileDescriptor.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

}
