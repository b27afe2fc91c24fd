/*
 * Lists the contacts that have a conversation and sends the user on from there. In private mode it
 * shows all conversations, otherwise only public ones, with a placeholder image when there are
 * none. onCreate sets up the window, status text and swipe gestures. onResume binds the controls
 * and then loads the list. Tapping a row opens SingleConversation, a swipe left or right clicks
 * the options or contacts button, clear-all wipes the conversations and reloads, and the lock
 * image cycles through eight colours.
 */
package com.peltania.droid.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;
import com.peltania.droid.adapters.ConversationListAdapter;
import com.peltania.droid.model.Contact;
import com.peltania.droid.model.Conversation;
import com.peltania.utils.OnSwipeTouchListener;

import java.util.ArrayList;

/**
 * Lists every contact that has a conversation. While resumed it is published in
 * Peltania.conversations so other code can reach it; that reference is cleared in onPause.
 */
public class Conversations extends PeltaNiaBaseActivity {
    private static final String LOG = "Conversations";
    private ConversationListAdapter conversationListAdapter;
    private ListView conversationListView;
    private ArrayList<Contact> contacts;
    private Button btnClearAll;

    private ImageView lockImage;
    private ImageView noConvo;
    /**
     * Index of the next lock colour to show, from 0 to 7; only lockImageOnClick changes it,
     * wrapping from 7 back to 0.
     */
    private int imageTag = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG,"onCreate()");

        // FLAG_SECURE makes the window secure, so its content is kept out of screenshots and
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.convo_list);

        // Used to display status messages at the top of each screen.
        TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
        textStatusBar.setText(Peltania.lastStatus);

        // Created here so the clear() in displayConversations has a non-null list on the first
        // load.
        contacts = new ArrayList<Contact>();


        // Swipes on the list act as button presses: right clicks btnContacts, left clicks
        // btnOptions, and up or down does nothing.
        ListView lv = (ListView) findViewById(R.id.conversation_list_view);

        // gesture detection
        lv.setOnTouchListener(new OnSwipeTouchListener(Conversations.this) {
            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeRight() {
                ImageButton btnContacts = (ImageButton)findViewById(R.id.btnContacts);
                btnContacts.performClick();
            }

            @Override
            public void onSwipeLeft() {
                ImageButton btnOptions = (ImageButton)findViewById(R.id.btnOptions);
                btnOptions.performClick();
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whether the touch is consumed is whatever the inherited gestureDetector returns
                // for it.
                return gestureDetector.onTouchEvent(event);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG, "onResume");

        Peltania.conversations = this;

        bindButtons("Convos");
        // Must run before displayConversations, which uses noConvo and conversationListView; both
        // are null until bound here.
        bindControls();
        displayConversations();
    }

    /**
     * Reloads by restarting the activity with its own intent. The new instance goes through
     * onCreate and onResume again, and the no-animation flag hides the swap.
     */
    public void refresh(){
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Peltania.conversations = null;
    }

    // when user clicks on a contact from the list
    private void displayConversationWith(Contact c) {
        // This list is finished, so it leaves the back stack; it has to be started again to be
        // seen.
        finish();

        // The contact is handed over two ways: through the static Peltania.c and as the
        // "CONVERSATIONWITH" extra. The extra compiles only because Contact is Serializable or
        // Parcelable.
        Peltania.c = c;
        Intent singleConvo = new Intent(this, SingleConversation.class);

        // send contact info to next activity
        singleConvo.putExtra("CONVERSATIONWITH", c);
        Peltania.lastActivity = getIntent().getComponent().toString();
        startActivity(singleConvo);	// start new activity
    }

    private void bindControls() {
        conversationListView = (ListView)findViewById(R.id.conversation_list_view);

        btnClearAll = (Button)findViewById(R.id.btnClearAll);
        btnClearAll.setOnClickListener(btnClearAllOnClickListener);

        //bind font
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/helveticaNeueThin.ttf");

        btnClearAll.setTypeface(myTypeface);


        lockImage = (ImageView)findViewById(R.id.imageView2);
        noConvo = (ImageView)findViewById(R.id.no_convo);
        lockImage.setOnClickListener(lockImageOnClick);
    }

    /**
     * A new adapter is built on each call, so the list is refreshed by rebuilding it rather than
     * by changing the old one.
     */
    public void displayConversations() {
        contacts.clear();

        // get all conversations from database
        if (Peltania.getInstance().getPrivateMode()){
            // The field is replaced by the returned list, so the clear() above only empties the
            // previous list.
            contacts = Contact.getAllConversations();
        }
        else{
            contacts = Contact.getAllPublicConversations();
        }

        if(contacts.size() > 0){
            noConvo.setVisibility(View.GONE);
        }
        else {
            noConvo.setVisibility(View.VISIBLE);
        }

        // load them into the list view
        conversationListAdapter = new ConversationListAdapter(Peltania.getContext(), R.layout.contact_list_row, contacts);
        conversationListAdapter.setOnContactClickEventListener(onContactClickEventListener);
        conversationListAdapter.notifyDataSetChanged();
        conversationListView.setAdapter(conversationListAdapter);
    }


    /**************************LISTENERS******************************/

    // button click to delete conversations
    private View.OnClickListener btnClearAllOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing comes before the reload, so the list then shows whatever is left, and the
            // placeholder if nothing is.
            Conversation.clearAll();	// clear conversation database
            displayConversations();		// get all from database
        }
    };


    // listener for when contact is clicked on
    private ConversationListAdapter.OnContactClickEventListener onContactClickEventListener = new ConversationListAdapter.OnContactClickEventListener() {

        @Override
        public void onContactClickEvent(Contact c) {
            displayConversationWith(c);
        }
    };


    // cycles the lock image through its colours
    private View.OnClickListener lockImageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each tap shows the colour for the current index and then advances it. Starting from
            // 0, the first tap shows blue and sets 1, and the eighth tap shows white and resets to
            // 0, so the cycle repeats every eight taps.
            switch (imageTag){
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
