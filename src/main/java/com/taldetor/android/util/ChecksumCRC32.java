/*
 * Computes a file's CRC32 by reading it in 8 KB blocks and counting the bytes as it goes.
 */
package com.taldetor.android.util;

import android.util.Pair;

import com.taldetor.android.L;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumCRC32 {

	/**
	 * The CRC32 of the file and the count of bytes read.
	 */
	public static Pair<Long, Long> doChecksum(String path) {
		CRC32 crc = new CRC32();
		long size = 0;
		try {
			InputStream in = new FileInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					crc.update(buffer, 0, read);
					size += read;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure is only logged, and the pair holds what was read before it, so a file
			// that cannot be opened gives 0 and 0.
			L.d("doChecksum() - cannot read ", path, ": ", e);
		}
		return new Pair<Long, Long>(crc.getValue(), size);
	}
}
