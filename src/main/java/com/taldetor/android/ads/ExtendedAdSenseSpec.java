package com.taldetor.android.ads;

import com.google.ads.AdSenseSpec;

/**
 * The AdSense spec of the app's banner, built from the adsence_* strings.
 */
public class ExtendedAdSenseSpec extends AdSenseSpec {

	public ExtendedAdSenseSpec(String clientId) {
		super(clientId);
	}
}
