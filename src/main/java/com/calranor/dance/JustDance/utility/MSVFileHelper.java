package com.calranor.dance.JustDance.utility;

import java.io.File;

/**
 * File system helpers.
 */
public class MSVFileHelper {

	public static boolean deleteDirectoryRecursively(String path) {
		return deleteDirectoryRecursively(new File(path));
	}

	/**
	 * Deletes the directory (or file) with everything below it. Returns false when it did not
	 * exist or could not be fully deleted.
	 */
	public static boolean deleteDirectoryRecursively(File file) {
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryRecursively(child);
			}
		}
		return file.delete();
	}
}
