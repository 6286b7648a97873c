/*
 * A WebView that loads a fixed ad page as soon as it is built, with JavaScript on and zoom and
 * scrollbars off. It exposes an object to page scripts under the name "sin". It handles JavaScript
 * alerts itself, so no dialog appears. Keywords set through setKeywords are stored and returned by
 * getKeywords.
 */
package com.taldetor.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taldetor.android.L;

public class TaldetorBannerView extends WebView {

	private static String url = "https://adturns.com/ad.php?c=118";
	private String keywords = "";
	
	public TaldetorBannerView(Context context) {
		super(context);
		init();
	}

	public TaldetorBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Both constructors call this, so the page loads however the view is created.
	 */
	private void init()
	{
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		// 100 sets the initial scale to 100 percent.
		setInitialScale(100);
		setBackgroundColor(Color.BLACK);
		
		WebSettings settings = getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);

		setWebChromeClient(new MyWebChromeClient());
		
		// Page scripts reach this object as "sin", for example by calling sin.testJs2Java().
		addJavascriptInterface(new TaldetorJavaScriptInterface(), "sin");
		
	    loadUrl(url);
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getKeywords() {
		return keywords;
	}

	final class TaldetorJavaScriptInterface {
	    TaldetorJavaScriptInterface() {
	    }

	    public void testJs2Java() {
			L.d("testJs2Java() called!!");
	    }
	}

	
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
        	L.d(message);
        	result.confirm();
        	return true;
        }
		
    }
}
