package com.pritano.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes and clears the app's cache, database and file folders. A null or missing folder counts as
 * empty. The clean* methods delete the files inside a folder and leave the folders in place, so
 * code holding a folder (caches) can keep writing into it.
 */
public class DataCleanManager {

	/** Total size in bytes of the files under dir. */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getDirSize(child);
			}
		}
		return size;
	}

	/** Whether the running platform is at least the given SDK level. */
	public static boolean isMethodsCompat(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}

	/** The app's folder in external storage for caches, or null when there is none. */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * Deletes the files under dir last modified before curTime.
	 *
	 * @return the number of files deleted
	 */
	public static int clearCacheFolder(File dir, long curTime) {
		int deleted = 0;
		if (dir == null || !dir.isDirectory()) {
			return deleted;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return deleted;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleted += clearCacheFolder(child, curTime);
			} else if (child.lastModified() < curTime && child.delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	/** A size for people: "512B", "1.50KB", "3.20MB", "1.00GB". */
	public static String formatFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileSize < 1024) {
			return fileSize + "B";
		} else if (fileSize < 1024L * 1024) {
			return df.format(fileSize / 1024.0) + "KB";
		} else if (fileSize < 1024L * 1024 * 1024) {
			return df.format(fileSize / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(fileSize / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	public static void cleanInternalCache(Context context) {
		deleteFilesUnder(context.getCacheDir());
	}

	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesUnder(context.getExternalCacheDir());
		}
	}

	public static void cleanDatabases(Context context) {
		deleteFilesUnder(context.getDatabasePath("any").getParentFile());
	}

	public static void cleanFiles(Context context) {
		deleteFilesUnder(context.getFilesDir());
	}

	private static void deleteFilesUnder(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteFilesUnder(child);
			} else {
				child.delete();
			}
		}
	}
}
