/*
 * Runs Splash once and reports where it goes. The test host is reset and the service bound,
 * optionally after registering a user. The activity that Splash starts is then built from its own
 * intent, and its visible text is printed.
 */
package com.peltania.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltania.droid.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not part of the test suite: starts Splash under Robolectric, doing
 * the host's part (the service), follows it to the screen it opens and prints that screen. With
 * -Dstart.registered=true a user is registered first, as a returning user would be.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Throwable {
		Peltania app = TestHost.reset();
		if (Boolean.getBoolean("start.registered"))
			TestHost.registerUser("start@example.com", "startpass1", "Start");
		else
			TestHost.startService();
		Robolectric.buildActivity(Splash.class).setup();
		// peek waits without consuming the intent. get then removes it so it can be replayed
		// below.
		TestHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// Building with the captured intent keeps the extras that Splash put on it.
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		TestHost.idle();
		System.out.println("Splash opened " + screen.getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A hidden view returns before recursing, so nothing inside a hidden group is printed.
		// Empty text falls back to the hint.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (text != null && text.length() > 0)
				System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
