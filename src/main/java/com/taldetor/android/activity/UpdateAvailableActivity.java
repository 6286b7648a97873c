/*
 * Shows an update prompt when the Taldetor singleton reports an update, taking the market query
 * and message from the app config JSON. If there is no update or no config, the activity finishes
 * at once without a dialog. A true "forceUpdate" picks the must-update dialog, and any other value
 * picks the optional one. Either way the activity closes when the dialog's callback fires.
 */
package com.taldetor.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.ResManager;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class UpdateAvailableActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Taldetor.getInstance().isUpdateAvailable())
		{
			JSONObject jsonConfig = Taldetor.getInstance().getAppConfigJson();
			
			if(jsonConfig != null)
			{
				String message = "Update available.";
				String marketQuery = getPackageName();
				
				// optString with a null fallback returns null only when the key is absent, so the
				// package name stays as the query unless "marketQuery" is present.
				if(jsonConfig.optString("marketQuery", null)!= null)
				{
					marketQuery = jsonConfig.optString("marketQuery", getPackageName());
				}
				
				if(jsonConfig.optString("message", null)!= null)
				{
					message = jsonConfig.optString("message", null);
				}
				
				// The names are looked up by resource name through ResManager rather than through
				// generated ids.
				final String appName = getString(ResManager.getResId(this, "string", "app_name"));
				final String appNameExtra = getString(ResManager.getResId(this, "string", "app_name_short"));
				final String appType = getString(ResManager.getResId(this, "string", "app_type"));
				
				// If "forceUpdate" is missing, optBoolean returns false and the optional dialog is
				// shown.
				if(jsonConfig.optBoolean("forceUpdate", false))
				{
					DialogUtils.showMustUpdateDialog(this, appName, appNameExtra, appType, marketQuery, message, new Observer(){
						@Override
						public void update(Observable o, Object arg) {
							finish();
						}
					});					
				}
				else
				{
					DialogUtils.showUpdateAvailableDialog(this, appName, appNameExtra, appType, marketQuery, message, new FlowObserver(){
						@Override
						public void onContinue(Object data) {
				             finish();
						}

						// Only onContinue closes the activity; this second path does nothing.
						@Override
						public void onContinue2(Object data) {
							// Not needed
						}
					});
				}
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
	}
}
