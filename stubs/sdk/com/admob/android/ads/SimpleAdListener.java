/*
 * Stand-in for the AdMob SDK's SimpleAdListener (the ad service is not rebuilt here): each
 * callback does nothing unless overridden.
 */
package com.admob.android.ads;

public class SimpleAdListener {

	public void onFailedToReceiveAd(AdView adView) {
	}

	public void onFailedToReceiveRefreshedAd(AdView adView) {
	}

	public void onReceiveAd(AdView adView) {
	}

	public void onReceiveRefreshedAd(AdView adView) {
	}
}
