package com.pritano.android.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes everything inside the folder at path, and with deleteSelf the folder too. A plain
	 * file at path is deleted. A missing path is left alone.
	 */
	public static void clearFileOrDirectory(String path, boolean deleteSelf) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					clearFileOrDirectory(child.getAbsolutePath(), true);
				}
			}
			if (deleteSelf) {
				file.delete();
			}
		} else {
			file.delete();
		}
	}
}
