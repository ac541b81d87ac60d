/*
 * Callback interface asked to load the image shown for the free trial.
 */
package com.calranor.dance.JustDance.interfaces;

public interface FreeTrialImageCallback
{
	void loadFreeTrialImage();
}
