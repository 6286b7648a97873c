/*
 * Stand-in for the AdMob SDK's AdView (the ad service is not rebuilt here): a plain placeholder
 * banner that shows its keywords and never fetches an ad, so a request always fails.
 */
package com.admob.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private SimpleAdListener listener;

	public AdView(Activity activity) {
		super(activity);
		setBackgroundColor(Color.rgb(0x1b, 0x5e, 0x20));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setHeight(50);
		setKeywords("");
	}

	public void setAdListener(SimpleAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
		setText("AdMob ad: " + keywords);
	}

	public boolean hasAd() {
		return false;
	}

	public void requestFreshAd() {
		if (listener != null) {
			listener.onFailedToReceiveRefreshedAd(this);
		}
	}
}
