/*
 * Applies an ad config to a TaldetorAdView on the handler's thread. It reads the provider and
 * keywords from the JSON, restarts the view only when the named provider differs from the current
 * one, and falls back to the default provider while the view is still NONE. Keywords go to both
 * the shared SinContext and the view. onCreate and onStop forward activity lifecycle calls to
 * Mobclix.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.os.Handler;

import com.mobclix.android.sdk.Mobclix;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import org.json.JSONObject;

public class TaldetorAdManager {

	private static final String TAG = "TaldetorAdManager - ";
	
	public static void prepare(TaldetorAdView adView, TaldetorAdView.AdProvilderPolicy defaultProvider, JSONObject config, Handler handler)
	{
		final TaldetorAdView fAdView = adView;
		final JSONObject fConfig = config;
		final TaldetorAdView.AdProvilderPolicy fDefaultProvider = defaultProvider;
		
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				String newAdProvider = null;
				String keywords = "games";
				
		    	if (fConfig != null && fConfig.has("adProvider") && !"".equals(fConfig.optString("adProvider")))
		    		newAdProvider = fConfig.optString("adProvider");

		    	// This is checked after "adProvider", so if both keys are set, "ad_provider" wins;
		    	// the same holds for "key_words" over "keywords".
		    	if (fConfig != null && fConfig.has("ad_provider") && !"".equals(fConfig.optString("ad_provider")))
		    		newAdProvider = fConfig.optString("ad_provider");

		    	if (fConfig != null && fConfig.has("keywords") && !"".equals(fConfig.optString("keywords")))
		    		keywords = fConfig.optString("keywords");

		    	if (fConfig != null && fConfig.has("key_words") && !"".equals(fConfig.optString("key_words")))
		    		keywords = fConfig.optString("key_words");
		    	
		    	if (newAdProvider != null && !newAdProvider.equals(""))
		    	{
		    		TaldetorAdView.AdProvilderPolicy provider;
		    		try {
		    			// valueOf needs the exact constant name, so "admob" throws
		    			// IllegalArgumentException. That exception is caught below, and the
		    			// provider is left unchanged.
		    			provider = TaldetorAdView.AdProvilderPolicy.valueOf(newAdProvider);
		    			
		    			// An unchanged provider skips start, so the existing child views and their
		    			// loaded ads stay.
		    			if (!provider.equals(fAdView.provider))
		    			{
		    				L.d(TAG, "prepare() - changing provider to adProvider:", provider , "  !!");
		    				fAdView.start(provider);
		    			}
		    			
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    		
		    	// This runs after the config step, so the default is used only when the config
		    	// gave no valid provider and the view had none yet.
		    	if (fAdView.provider.equals(TaldetorAdView.AdProvilderPolicy.NONE))
				{
		    		try {
						fAdView.start(fDefaultProvider);
		            } catch (Exception e) {
			        	e.printStackTrace();
		            }
				}

		    	// Keywords default to "games" when the config has neither keyword key.
		    	if (keywords != null && !keywords.equals(""))
		    	{
					SinContext.getContext().setKeyWords(keywords);
					fAdView.setKeywords(keywords);
		    	}
				
		    	
			}
		});
	}
	
	public static void  onCreate(Activity activity)
	{
		Mobclix.onCreate(activity);
	}
	
	public static void  onStop(Activity activity)
	{
		Mobclix.onStop(activity);
	}
	
	
	
}
