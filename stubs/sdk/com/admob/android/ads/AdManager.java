/*
 * Stand-in for the AdMob SDK's AdManager (the ad service is not rebuilt here): the stand-in
 * fetches no ads, so the test devices change nothing.
 */
package com.admob.android.ads;

public class AdManager {

	public static void setTestDevices(String[] devices) {
	}
}
