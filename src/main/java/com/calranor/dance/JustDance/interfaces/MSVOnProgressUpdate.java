/*
 * Receives an integer progress value for a given package name and version code.
 */
package com.calranor.dance.JustDance.interfaces;

public interface MSVOnProgressUpdate {
	public void onProgress(String package_name, String version_code, int progress);
}
