/*
 * Borderless activity that shows one image full screen. It decodes the byte array passed in the
 * launching intent's "BIG_PIC" extra into a bitmap and stores itself in
 * Peltania.fullScreenActivity so other code can reach it.
 */
package com.peltania.droid.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltania.droid.Peltania;
import com.peltania.droid.R;

public class FullScreenView extends Activity {

	
	
	Context context;
	private static final String LOG = "FullScreenView";
	private ImageView imgView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG,"onCreate()");
		context = getApplicationContext();
		
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keep the window content out of screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		
		// Set content view
		setContentView(R.layout.activity_full_screen_view);
		
		imgView = (ImageView)findViewById(R.id.imagePreview);
		
		// The "BIG_PIC" extra is required, because without it the length lookup throws.
		// BitmapFactory returns null for bytes it cannot decode, which leaves the view empty.
		Bitmap image=BitmapFactory.decodeByteArray(getIntent()
				.getByteArrayExtra("BIG_PIC"), 0, getIntent().getByteArrayExtra(
						"BIG_PIC").length);

		imgView.setImageBitmap(image);
		Peltania.fullScreenActivity = this;
		
	}
}
