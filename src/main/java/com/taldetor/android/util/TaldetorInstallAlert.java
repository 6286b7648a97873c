/*
 * Shows a dialog offering to install another package. The install button opens the package's
 * market page with the utm string as referrer, and the later button only closes the dialog.
 */
package com.taldetor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.taldetor.android.R;

import java.net.URLEncoder;

/**
 * Offers to install another package from the market; the utm string goes with it as referrer.
 */
public class TaldetorInstallAlert {

	private final Context context;
	private final String packageName;
	private final String title;
	private final String text;
	private final String utm;

	public TaldetorInstallAlert(Context context, String packageName, String title, String text,
			String utm, String appType, String appUID) {
		this.context = context;
		this.packageName = packageName;
		this.title = title != null ? title : context.getString(R.string.app_name);
		this.text = text;
		this.utm = utm;
	}

	/**
	 * A new dialog is built and shown on each call, and Later has no listener, so it only
	 * dismisses.
	 */
	public void show() {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.button_install_free, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The utm string is encoded so that its own & and = stay inside the
						// referrer value: "utm_source=a&utm_medium=b" becomes
						// utm_source%3Da%26utm_medium%3Db.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ packageName + "&referrer=" + URLEncoder.encode(utm))));
					}
				})
				.setNegativeButton(R.string.button_later, null)
				.show();
	}
}
