/*
 * Callback interface for resuming play once the free-trial popup is closed.
 */
package com.calranor.dance.JustDance.interfaces;

public interface FreeTrialPopupClosedCallback
{
	void OnPlayClickedResume();
}
