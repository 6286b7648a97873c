/*
 * Stand-in for Google's GoogleAdView (the ad service is not rebuilt here): a plain placeholder
 * banner that shows the spec's keywords and never fetches an ad.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x0d, 0x47, 0xa1));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setHeight(50);
		setText("AdSense ad");
	}

	public void showAds(AdSenseSpec spec) {
		setText("AdSense ad (" + spec.clientId + "): " + spec.keywords);
	}
}
