/*
 * Chooses recording settings capped at 480 lines. getBestProfile returns the first camcorder
 * profile the device supports from a fixed list, and getBestSize picks a supported camera video
 * size, falling back to that profile's frame size.
 */
package com.calranor.dance.JustDance.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.os.Build;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MSVCameraProfileFinder 
{
	/**
	 * Checked in this order, so the first supported entry wins.
	 */
	@SuppressLint("InlinedApi")
	private final static int [] profiles = {
		CamcorderProfile.QUALITY_480P,
		CamcorderProfile.QUALITY_CIF,
		CamcorderProfile.QUALITY_QVGA,
		CamcorderProfile.QUALITY_QCIF
	};
	
	public static CamcorderProfile getBestProfile()
	{
		for (int prof : profiles)
		{
			if (CamcorderProfile.hasProfile(prof))
			{
				return CamcorderProfile.get(prof);
			}
		}

		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		// When none of the listed profiles exist, the high-quality profile is used unless it is
		// taller than 480 lines, in which case the low-quality one is.
		if (profile.videoFrameHeight > 480)
		{
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		}
		return profile;
	}
	
	public static Size getBestSize(Camera camera)
	{
		Size size = null;
		List<Size> sizes = camera.getParameters().getSupportedVideoSizes();
		if (sizes != null)
		{
			for (Size currentSize : sizes)
			{
				// Keeps the tallest size no taller than 480 and breaks ties with the smaller
				// width: from 320x240, 720x480, 640x480 and 1280x720 it picks 640x480.
				if (currentSize.height <= 480 && 
					(size == null || 
					 currentSize.height > size.height || 
					(currentSize.height == size.height && currentSize.width < size.width)))
				{
					size = currentSize;
				}
			}				
		}
		// getSupportedVideoSizes can return null, and every listed size may be taller than 480, so
		// the profile frame size is used in those cases.
		if (size == null)
		{
			CamcorderProfile profile = getBestProfile();
			size = camera.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
		}
		
		return size;
	}
}
