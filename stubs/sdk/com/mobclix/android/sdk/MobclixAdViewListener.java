/*
 * Stand-in for the Mobclix SDK's listener interface (the ad service is not rebuilt here).
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onAdClick(MobclixAdView adView);

	void onCustomAdTouchThrough(MobclixAdView adView, String string);

	String keywords();

	String query();

	boolean onOpenAllocationLoad(MobclixAdView adView, int errorCode);
}
