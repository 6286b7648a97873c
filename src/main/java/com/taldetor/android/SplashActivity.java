/*
 * Shows a full-screen splash layout and loads the saved preferences once if they are not already
 * loaded. It plays a sound when the sound setting is on. After a fixed delay it opens the dressup
 * screen and closes itself.
 */
package com.taldetor.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.taldetor.android.dressup.fairyfantasy.DressupActivity;
import com.taldetor.android.util.SoundUtils;

public class SplashActivity extends Activity {

	public static final String LOGTAG = "sin-spash";
	public static final int REQUEST_GET_ACCOUTS = 123;

	/**
	 * The delay is in milliseconds, so 4000 is four seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 4000;
	private ProgressDialog progressDialog = null;
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d(L.LOGTAG, "Splash.onCreate()");
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splashscreen);

		// The preferences are loaded before soundOn is read below.
		if(!SinPreferenceManager.isLoaded){
			SinPreferenceManager.loadPreferences(this);
		}

		if(SinPreferenceManager.soundOn){
			SoundUtils.getInstance().playFromResource(this, R.raw.appear);
		}

		// A Handler made on the main thread posts the runnable back to the UI thread. Calling
		// finish() afterwards takes the splash off the back stack, so Back does not return to it.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				Intent mainIntent = new Intent(SplashActivity.this, DressupActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This only asks for a garbage collection; the runtime may ignore it.
		System.gc();
		Log.d(L.LOGTAG, "Splash.onDestroy()");
	}
}
