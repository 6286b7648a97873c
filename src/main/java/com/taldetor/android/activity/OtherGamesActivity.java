/*
 * Shows the catalog of other applications. onCreate sets up the window and layout, then starts a
 * worker thread that reuses the catalog cached on the Taldetor singleton, or fetches one through
 * ApplicationController and caches it there. The category list is then handed to an
 * OtherGamesViewHelper on the UI thread, which applies fonts before building the views. Until that
 * runnable runs, viewHelper is null.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taldetor.android.R;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.ApplicationSubCatalog;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.api.model.User;
import com.taldetor.android.util.ActivityUtil;

import java.util.List;

/**
 * This activity displays the catalog of other applications.
 */

public class OtherGamesActivity extends Activity {

    public static final String KEY_USE_TOOLBAR = "useToolbar";
	
	private OtherGamesViewHelper viewHelper = null;
	
	boolean showToolbar = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Both window changes are applied before the layout is set.
    	ActivityUtil.noNotificationBar(this);
        ActivityUtil.noTitleBar(this);
        
        super.onCreate(savedInstanceState);        

        setContentView(R.layout.si_common_othergames_layout);
        
        final Taldetor sin = Taldetor.getInstance();
        
        final ApplicationController appController = new ApplicationController();
        
        // Load the catalog off the UI thread, then build the views on the UI thread
        new Thread()
        {
        	public void run()
        	{
        		ApplicationCatalog appCatalog = null;
        		
        		// Only the first visit fetches; later visits reuse the catalog stored on the
        		// singleton.
        		if(sin.getAppCatalog() == null)
        		{
        			Application app = sin.getApp();
        			Profile profile = sin.getPlayer() != null? sin.getPlayer().getProfile():null;
        			User user = sin.getUser();

        			// Missing values fall back: no app sends "*" for type and UID, and a missing
        			// player, profile, user or id sends 0, so a guest with no player sends profile
        			// id 0.
        			appCatalog = appController.getAppCatalog(app != null? app.getType():"*", app != null? app.getAppUID():"*", profile != null? (profile.getId()!=null?profile.getId():0):0, user != null? (user.getId()!=null?user.getId():0):0);
        			
        			sin.setAppCatalog(appCatalog);
        		}
        		else
        		{
        			appCatalog = sin.getAppCatalog();
        		}

        		final List<ApplicationSubCatalog> appCategories = appCatalog.getAppCategories();
        		
        		// The views may only be built on the UI thread, so the worker hands the list over
        		// here.
        		runOnUiThread(new Runnable()
        		{
        			public void run()
        			{
        				// The helper is created on the UI thread, so fonts are applied before
        				// initView fills the views.
        				viewHelper = new OtherGamesViewHelper(OtherGamesActivity.this);
        				viewHelper.applyFonts();
        				
        				viewHelper.initView(appCategories);
        			}
        		});
        	}
        }.start();        
    }
    
    /**
     * Key presses keep the default Activity behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
