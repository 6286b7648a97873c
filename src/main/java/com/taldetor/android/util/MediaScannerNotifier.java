package com.taldetor.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner take in a saved file, so that the gallery shows it.
 */
public class MediaScannerNotifier {

	public MediaScannerNotifier(Context context, String path, String mime) {
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mime }, null);
	}
}
