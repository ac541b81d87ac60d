/*
 * Receives the boolean result of an operation once it completes.
 */
package com.calranor.dance.JustDance.interfaces;

public interface MSVBooleanResultHandler {
	public void onOperationComplete(boolean value);
}
