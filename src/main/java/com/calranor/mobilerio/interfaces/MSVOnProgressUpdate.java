/*
 * Callback for progress reports: an id, a message and an integer progress value.
 */
package com.calranor.mobilerio.interfaces;

public interface MSVOnProgressUpdate {

    void onProgress(String id, String message, int progress);

}
