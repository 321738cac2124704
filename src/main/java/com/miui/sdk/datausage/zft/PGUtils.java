/*
 * Copies an input stream into a file through a 1 KB buffer. It returns false on any exception and
 * tries to close both streams in every case.
 */
package com.miui.sdk.datausage.zft;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class PGUtils {
	private PGUtils() {
	}

	@SuppressWarnings("resource")
	static boolean stream_to_file(InputStream ins, File dest) {
		boolean result = true;
		RandomAccessFile os = null;
		try {
			os = new RandomAccessFile(dest, "rw");
			int nbread = 0;
			byte[] buf = new byte[1024];
			while ((nbread = ins.read(buf)) != -1) {
				os.write(buf, 0, nbread);
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				// If opening the file threw, os is still null here; the empty catch absorbs that
				// failure so the input stream is still closed.
				os.close();
			} catch (Exception e) {
			}
			try {
				ins.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
}
