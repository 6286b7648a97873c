/*
 * Locates files on external storage.
 */
package com.taldetor.android.util;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	public static boolean isSdcardAvailable() {
		// A card mounted read-only does not count as available.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getFileFromSdCard(String folder, String name) {
		// For folder "shots" and name "a.png" this is shots/a.png under the storage root, and
		// nothing is created on disk.
		return new File(new File(Environment.getExternalStorageDirectory(), folder), name);
	}
}
