/*
 * Shows the disclaimer on a window marked FLAG_SECURE, with the last status message at the top.
 * Its only control is a back button that finishes the activity and returns to the one beneath it.
 * Buttons are bound in onResume, after the layout set in onCreate exists.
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

public class Disclaimer extends PeltaNiaBaseActivity {
    private static final String LOG = "Disclaimer";

    private Button btnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG,"onCreate()");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.disclaimer);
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
        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClick);
    }

    /**
     * Calling finish() here is all the back button does; nothing is saved or passed back.
     */
    private View.OnClickListener btnBackOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
