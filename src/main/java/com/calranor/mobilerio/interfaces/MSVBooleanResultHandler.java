/*
 * Callback that reports whether an operation finished successfully.
 */
package com.calranor.mobilerio.interfaces;

public interface MSVBooleanResultHandler {
    void onOperationComplete(boolean successful);
}
