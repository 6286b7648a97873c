/*
 * Sends a share request to a separate companion package when that package is installed. It
 * launches that package's send-by-contacts screen, passing the subject, body, orientation and an
 * optional file URI. Otherwise it shows an install prompt that carries a tracking query built from
 * the app type and UID.
 */
package com.taldetor.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taldetor.android.util.TaldetorInstallAlert;
import com.taldetor.android.util.Utils;

import java.io.File;

public class TaldetorUtils {

	public static final String TAG = "Utils - ";

	public static void share(Context context, String appType, String appUID,
			String subject, String body, int orientation, File attachement) {

		String siInstaller = "com.taldetor.android.ui";

		if(Utils.isAppInstalled(context, siInstaller)){
			L.d(TAG, "share() - instlled");
			try {
				// Show SEND BY CONTACTS
				Intent intent = new Intent();
				intent.setAction("com.taldetor.android.ui.SEND_BY_CONTACTS_ACTION");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Naming the component explicitly means only that package's activity can receive
				// the intent.
				intent.setClassName("com.taldetor.android.ui", "com.taldetor.android.ui.SendByContactsActivity");
				// A null or missing file leaves the intent without data instead of failing.
				if(attachement != null && attachement.exists()){
					intent.setData(Uri.parse("file://" + attachement.getAbsolutePath()));
				}
				// setFlags replaces every earlier flag. CLEAR_TOP brings an existing instance
				// forward and drops the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				intent.putExtra("subject", subject);
				intent.putExtra("body", body);
				intent.putExtra("orientation", orientation);

				L.d(TAG, "Starting intent Show send by contacts");
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			L.d(TAG, "share() - not instlled suggest to install");
			String txt = "This feature requires Social Plugin.\n\n Please install Social plugin from the Market.";
			// For example, appType "dress" and appUID "42" give
			// from=dress_42&to=sinlib&campaign=crossapp&action=1.
			String utm = "from=" + appType + "_" + appUID + "&to=sinlib&campaign=crossapp&action=1";
			new TaldetorInstallAlert(context, siInstaller, null, txt, utm, appType, appUID).show();
		}
	}
}
