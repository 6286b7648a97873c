/*
 * Stand-in for the Mobclix SDK's 300x50 banner (the ad service is not rebuilt here).
 */
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity);
	}
}
