package com.taldetor.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

/**
 * The activity that the games extend: sets up SinContext and builds the options menu through
 * prepareMenu.
 */
public class BaseActivity extends Activity {

	protected Activity self;
	protected Handler handler;
	protected String appId;
	protected String appType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		handler = new Handler(Looper.getMainLooper());
		SinContext.getContext(this);
		appId = getString(R.string.app_name_short);
		appType = getString(R.string.app_type);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		prepareMenu(menu);
		return true;
	}

	protected void prepareMenu(Menu menu) {
		menu.clear();
	}
}
