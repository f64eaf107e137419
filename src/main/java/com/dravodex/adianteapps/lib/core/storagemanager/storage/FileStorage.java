/*
 * Wraps the app's private internal file storage, reached through Configuration.getContext(), with
 * static helpers to open, write, delete and test files by name. Writes either copy an input stream
 * or encode a Bitmap as PNG, and turn open and I/O errors into the checked FileStorageException;
 * reads instead report failure as a null stream. exists is built on get, and randomFileName
 * produces names for new files.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FileStorage {

	/**
	 * Checked wrapper so callers of put handle one exception type whatever the underlying I/O
	 * cause.
	 */
	public static class FileStorageException extends Exception {
		private static final long serialVersionUID = -2014346176638905560L;
		
		public FileStorageException(Throwable cause) {
			super(cause);
		}
		
		public FileStorageException() {
			super();
		}
	}
	
	public static FileInputStream get(String fileName) {
		FileInputStream fis = null;
		
		try {
			// Any failure, including a missing file, is swallowed and reported as a null return; a
			// non-null stream belongs to the caller, who must close it.
			fis = Configuration.getContext().openFileInput(fileName);
		} catch (Throwable e) {
		}
		
		return fis;
	}
	
	public static void put(String fileName, InputStream is) throws FileStorageException {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of the same name rather than appending to
			// it.
			fos = Configuration.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] data = new byte[8192];
			int count;
			// Copies in 8 KB chunks until read returns no more bytes.
			while ((count = is.read(data)) > 0) {
				fos.write(data, 0, count);
			}
		} catch (FileNotFoundException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing file", e);
				}
			}
			// The input stream is closed here too, so ownership passes to put and the caller
			// cannot reuse it afterwards.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing input stream", e);
				}
			}
		}
	}
	
	public static void put(String fileName, Bitmap imageBitmap) throws FileStorageException {
		FileOutputStream fos = null;
		try {
			fos = Configuration.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 does not change the output.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			throw new FileStorageException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing file", e);
				}
			}
		}
	}
	
	public static boolean delete(String fileName) {
		return Configuration.getContext().deleteFile(fileName);
	}

	public static boolean exists(String fileName) {
		// Existence is tested by opening the file, so any open failure, not only absence, counts
		// as missing.
		FileInputStream fis = get(fileName);
		if (fis == null) {
			return false;
		}
		try {
			fis.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Generates a semi-unique name for a file. Join of timestamp and a
	 * random long, hashed using MD5.
	 * @return The randomly generated filename.
	 */
	public static String randomFileName(String extension) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String dateString = sdf.format(new Date());
		String numberString = Long.toString(new Random().nextLong());
		// The millisecond timestamp plus a random long make repeated names unlikely but not
		// impossible.
		String randomString = MD5Helper.md5(dateString + numberString);
		
		if (extension != null) {
			// The extension is appended as given with no separator, so it needs its own leading
			// dot, for example ".png".
			randomString = randomString + extension;
		}
		
		return randomString;
	}
}
