/*
 * A ViewFlipper that holds one or more ad views chosen by AdProvilderPolicy. start drops the old
 * children and builds new ones; the MOBCLIX_* policies add the Mobclix banner plus fallback views,
 * and the Mobclix listener flips the shown child based on each load result. setKeywords sends
 * keywords to whichever views exist, and refreshAds retries AdMob requests with a pause between
 * tries. TaldetorAdManager reads the public provider field to decide whether to restart.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;

public class TaldetorAdView extends ViewFlipper {

	public static final String TAG = "TaldetorAdView - ";
	
	/**
	 * Each of these is non-null only when the current policy created it, and setKeywords and the
	 * listeners rely on these null checks.
	 */
	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	private TaldetorBannerView taldetorAdView = null;
    private MobclixMMABannerXLAdView mobclixAdView = null;
    private boolean started = false;

	/**
	 * NONE and ALL have no case in start, so they leave the flipper empty.
	 */
	public enum AdProvilderPolicy {TALDETOR, ADSENSE, ADMOB, MOBCLIX, MOBCLIX_ADSENSE, MOBCLIX_ADMOB, MOBCLIX_TALDETOR,  MOBCLIX_ALL, NONE, ALL};
	
    /**
     * Counts attempts in the current refresh cycle; refreshAds resets it and refreshAdsInternal
     * stops at 10.
     */
    int refreshTrys = 0;
    boolean refreshEnabled = true;
	
	/**
	 * Starts as NONE, so TaldetorAdManager applies its default provider when the config names
	 * none.
	 */
	public AdProvilderPolicy provider = AdProvilderPolicy.NONE;
	
	public TaldetorAdView(Context context) {
		super(context);
	}

	public TaldetorAdView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * The references are cleared and the children removed first, so views from an earlier policy
	 * no longer get keywords or listener flips.
	 */
	public void start(AdProvilderPolicy provider)
	{
		L.d("SinAd.startProvider() - provider:", provider.toString());
		this.provider = provider;

		googleAdView = null;
        admobAdView = null;
    	taldetorAdView = null;
    	mobclixAdView = null;
		
		this.removeAllViews();
		     
		
    	switch (provider)
    	{
	    	case ADSENSE:
	    		googleAdView = new GoogleAdView(this.getContext());
	    		addView(googleAdView);
	    		break;
	    		
	    	case ADMOB:
                // The test device list is set only for plain ADMOB, not for MOBCLIX_ADMOB or
                // MOBCLIX_ALL.
                AdManager.setTestDevices( new String[] { 
                		"emulator", 
                		} );  
                // The cast requires the view's Context to be an Activity; any other Context throws
                // ClassCastException.
                admobAdView = new AdView((Activity) this.getContext());
                admobAdView.setAdListener(new AdMobListener());
                addView(admobAdView);                
	    		break;
	    		
	    	case TALDETOR:
	    		taldetorAdView = new TaldetorBannerView(this.getContext());
	    		addView(taldetorAdView);
	    		break;
	    		
	    	case MOBCLIX:
                mobclixAdView = new MobclixMMABannerXLAdView((Activity) this.getContext());
                addView(mobclixAdView);
	    		mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;

	    	// A ViewFlipper first shows child 0, so the Google view is visible until the Mobclix
	    	// listener flips to another child.
	    	case MOBCLIX_ADSENSE:
	    		googleAdView = new GoogleAdView(this.getContext());
	    		addView(googleAdView);	    		
                mobclixAdView = new MobclixMMABannerXLAdView((Activity) this.getContext());
                addView(mobclixAdView);
	    		mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;

	    	case MOBCLIX_ADMOB:
                admobAdView = new AdView((Activity) this.getContext());
                admobAdView.setAdListener(new AdMobListener());
                addView(admobAdView);                
                mobclixAdView = new MobclixMMABannerXLAdView((Activity) this.getContext());
                addView(mobclixAdView);
	    		mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;

	    	case MOBCLIX_TALDETOR:
                taldetorAdView = new TaldetorBannerView(this.getContext());
	    		addView(taldetorAdView);
                mobclixAdView = new MobclixMMABannerXLAdView((Activity) this.getContext());
                addView(mobclixAdView);
	    		mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;
	    		
	    	case MOBCLIX_ALL:
	    		taldetorAdView = new TaldetorBannerView(this.getContext());
	    		addView(taldetorAdView);
	    		
	    		googleAdView = new GoogleAdView(this.getContext());
	    		addView(googleAdView);
	    		
                admobAdView = new AdView((Activity) this.getContext());
                admobAdView.setAdListener(new AdMobListener());
                addView(admobAdView);                
                
    			mobclixAdView = new MobclixMMABannerXLAdView((Activity) this.getContext());
                addView(mobclixAdView);
	    		mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;

	    	default:
	    		break;
    	}
    	
    	// New views get the keywords currently held on SinContext, which TaldetorAdManager keeps
    	// up to date.
    	setKeywords(SinContext.getContext().getKeyWords());
	}
	
	/**
	 * Mobclix is not set here; it pulls keywords through the listener's keywords() callback.
	 */
	public void setKeywords(String keywords)
	{
		L.d("SinAd.setKeywords() - kewords:", keywords);
		Context context = this.getContext();
    	if (googleAdView != null)
    	{
    		setAdsenseKeywords(keywords, context);
    	}
    	
    	if (admobAdView != null)
    	{
    		// AdMob gets spaces instead of commas, so "games,puzzle" becomes "games puzzle".
    		admobAdView.setKeywords(keywords.replaceAll(",", " "));
    	}
    	
    	if (taldetorAdView != null)
    	{
    		taldetorAdView.setKeywords(keywords);    		
    	}
	}

	/**
	 * Builds a new spec from string resources on every call, with test ads off, and hands it to
	 * showAds.
	 */
	private void setAdsenseKeywords(String keywords, Context context) {
		ExtendedAdSenseSpec adSenseSpec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec(context.getString(ResManager.getResStringId(context, "adsence_client_id")))
		.setCompanyName(context.getString(ResManager.getResStringId(context, "adsence_company_name")))
		.setAppName(context.getString(ResManager.getResStringId(context, "app_name")))
		.setKeywords(keywords)
		.setChannel(context.getString(ResManager.getResStringId(context, "adsence_channel_id")))
		.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
		.setAdTestEnabled(false);
    	googleAdView.showAds(adSenseSpec);
	}
	
	/**
	 * Resetting the counter gives each outside call a full set of attempts.
	 */
	public void refreshAds() 
    {
		L.d("SinAd.refreshAds() called");
		refreshTrys = 0;
		refreshAdsInternal();
    }

	/**
	 * Only ADMOB retries; ADSENSE only logs, and every other policy does nothing.
	 */
	private void refreshAdsInternal()
	{
		refreshTrys++;
		L.d("SinAd.refreshAdsInternal() called trys:" + refreshTrys);
		switch(provider)
		{
			case ADSENSE:
				L.d("SinAd.refreshAdsInternal() success");
				break;
				
			case ADMOB:
				// The counter is raised before this check, so calls 1 through 9 request an ad and
				// the tenth stops. The chain also stops as soon as an ad is present or refresh is
				// disabled.
				if (refreshEnabled && refreshTrys < 10 && !admobAdView.hasAd()){
					// The task keeps this view, since start may drop or replace admobAdView before
					// it ends.
					final AdView adView = admobAdView;
					AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {

						@Override
						protected void onPreExecute() {
							// The request runs on the UI thread in onPreExecute, and
							// doInBackground only waits 3 seconds on a worker. onPostExecute then
							// checks the result on the UI thread and starts the next try through a
							// new task.
							adView.requestFreshAd();
						}

						@Override
						protected Object doInBackground(Object... arg0) {
							try {
								L.d("SinAd.refreshAdsInternal() fail.. wait a moment and start again");
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							if (!adView.hasAd())
								refreshAdsInternal();
							else
								L.d("SinAd.refreshAdsInternal() success");
							
						}
					};
					asyncTask.execute();
				}
				
				break;
		}
	}
	
	/**
	 * Only ADMOB asks its view; every other policy reports true.
	 */
	public boolean hasAd()
	{
		boolean result = true;
		
		switch(provider)
		{
		case ADMOB:
			result = admobAdView.hasAd();
			break;
		}
		
		return result;
	}

    /**
     * Maps Mobclix load events to the shown child: success shows the Mobclix banner, and specific
     * error codes switch to the matching fallback view if it exists.
     */
    private class MobclixListener implements MobclixAdViewListener {
        @Override
         	public void onSuccessfulLoad(MobclixAdView view) {
				long t = SystemClock.uptimeMillis();
    			// Integer division makes the gap whole seconds, so 2500 ms logs as 2.
    			L.i(TAG, "MobclixAdvertisingView", "The ad request was successful!  time between events: ", ((t-mobclixLogTime) / 1000), " seconds");
    			mobclixLogTime = t;
    			setDisplayedChild(indexOfChild(mobclixAdView));
    	}
        
        @Override
        public void onFailedLoad(MobclixAdView view, int errorCode) {

			long t = SystemClock.uptimeMillis();
    		L.d(TAG, "Mobclix.onFailedLoad() - The ad request failed with error code: ", errorCode , " time between events: ", ((t-mobclixLogTime) / 1000), " seconds");
        	
    		// Any code other than these three leaves the shown child unchanged.
    		if (errorCode == -750 && admobAdView != null)
    		{
	    		L.d(TAG, "Mobclix.onFailedLoad() admob:" , AdProvilderPolicy.ADMOB.ordinal());
    			setDisplayedChild(indexOfChild(admobAdView));
    		}

    		if (errorCode == -10100 && googleAdView != null)
    		{
	    		L.d(TAG, "Mobclix.onFailedLoad() google:" , AdProvilderPolicy.ADSENSE.ordinal());
    			setDisplayedChild(indexOfChild(googleAdView));
    		}
    		
    		if (errorCode == -1006 && taldetorAdView != null)
    		{
	    		L.d(TAG, "Mobclix.onFailedLoad() other:" , AdProvilderPolicy.TALDETOR.ordinal());
    			setDisplayedChild(indexOfChild(taldetorAdView));
    		}

			mobclixLogTime = t;        	
        }
        
        @Override
        public void onAdClick(MobclixAdView adView) {
            L.d(TAG, "Mobclix.onAdClick() Ad clicked!");
        }
        
        @Override
        public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
            L.d(TAG, "Mobclix.onCustomAdTouchThrough()" , "The custom ad responded with '", string, "' when touched!");
        }
        
        @Override
        public String keywords() {
            return SinContext.getContext().getKeyWords();
        }
        
        @Override
        public String query() {
            return "query";
        }
        
        /**
         * Uses the same code-to-view mapping as onFailedLoad and returns false.
         */
        @Override
        public boolean onOpenAllocationLoad(MobclixAdView adView, int errorCode) {
        	
			long t = SystemClock.uptimeMillis();
                L.d("Mobclix.onOpenAllocationLoad", "The ad request returned open allocation code: ", errorCode, " time between events: ", ((t-mobclixLogTime) / 1000), " seconds");
                if (errorCode == -10100 && googleAdView != null)
                {
                	L.d(TAG, "Mobclix.onOpenAllocationLoad() google");
        			setDisplayedChild(indexOfChild(googleAdView));
                }
                
                if (errorCode == -750 && admobAdView != null)
                {
                	L.d(TAG, "Mobclix.onOpenAllocationLoad() admob");
        			setDisplayedChild(indexOfChild(admobAdView));
                }
                
                if (errorCode == -1006 && taldetorAdView != null)
                {
                	L.d(TAG, "Mobclix.onOpenAllocationLoad() taldetor");
        			setDisplayedChild(indexOfChild(taldetorAdView));
                }
                
			mobclixLogTime = t;        	
                //Return true to prevent the failover event from automatically occurring.
                return false;
        }        
    }
    
    /**
     * Set when the view is built and updated on each Mobclix event, so each log line shows the gap
     * since the previous event.
     */
    long mobclixLogTime = SystemClock.uptimeMillis();
    
    /**
     * Every override only calls super, so behaviour matches SimpleAdListener.
     */
    private class AdMobListener extends SimpleAdListener {
    	
    	@Override
    	public void onFailedToReceiveAd(AdView adView) {
    		super.onFailedToReceiveAd(adView);
    	}
    	
    	@Override
    	public void onFailedToReceiveRefreshedAd(AdView adView) {
    		super.onFailedToReceiveRefreshedAd(adView);
    	}
    	
    	@Override
    	public void onReceiveAd(AdView adView) {
    		super.onReceiveAd(adView);
    	}
    	
    	@Override
    	public void onReceiveRefreshedAd(AdView adView) {
    		super.onReceiveRefreshedAd(adView);
    	}
    }

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	/**
	 * A running retry chain checks this flag before each new request, so setting it to false stops
	 * the chain at its next try.
	 */
	public void setRefreshEnabled(boolean aShouldRefresh) {
		this.refreshEnabled = aShouldRefresh;
	}
	
}
