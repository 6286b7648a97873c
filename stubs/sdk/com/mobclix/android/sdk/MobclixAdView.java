/*
 * Stand-in for the Mobclix SDK's ad view (the ad service is not rebuilt here): a plain
 * placeholder banner that shows its listener's keywords and never fetches an ad.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class MobclixAdView extends TextView {

	public MobclixAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xe6, 0x51, 0x00));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setHeight(50);
		setText("Mobclix ad");
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		setText("Mobclix ad: " + listener.keywords());
	}
}
