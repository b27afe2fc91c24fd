/*
 * Shows the features screen on a window marked FLAG_SECURE, with the last status message at the
 * top. A done button finishes the activity and returns to the one beneath it. The layout is set in
 * onCreate and the buttons are bound on each onResume, so findViewById finds the views.
 */
package com.peltania.droid.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;

public class Features extends PeltaNiaBaseActivity {
    private static final String LOG = "Features";

    private Button btnDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG,"onCreate()");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.features);

        // Used to display status messages at the top of each screen.
        TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
        textStatusBar.setText(Peltania.lastStatus);

    }

    @Override
    public void onResume() {
        Log.d(LOG, "onResume");
        super.onResume();

        bindButtons("Options");
        bindControls();

    }

    private void bindControls() {
        btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(btnDoneOnClick);

    }

    /**
     * Calling finish() here is all the done button does; nothing is saved or passed back.
     */
    private View.OnClickListener btnDoneOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
