/*
 * Chooses a recording profile and a video size whose height stays at or below 480. getBestProfile
 * tries fixed qualities from 480p downward and falls back to the high or low profile. getBestSize
 * picks the tallest supported size within that limit, taking the narrowest on ties, and otherwise
 * uses the frame size of getBestProfile.
 */
package com.calranor.mobilerio.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;

@TargetApi(11)
public class MSVCameraProfileFinder {

	@SuppressLint("InlinedApi")
	private final static int [] profiles = new int[] {
		CamcorderProfile.QUALITY_480P,
		CamcorderProfile.QUALITY_CIF,
		CamcorderProfile.QUALITY_QVGA,
		CamcorderProfile.QUALITY_QCIF
	};

	
	public static CamcorderProfile getBestProfile() {
		for (int profile : profiles) {
			if (CamcorderProfile.hasProfile(profile)) {
				return CamcorderProfile.get(profile);
			}
		}
		// When none of the listed qualities exists, the high profile is used unless it is taller
		// than 480, in which case the low one is.
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		if (profile.videoFrameHeight > 480) {
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		}
		return profile;
	}
	
	
	public static Camera.Size getBestSize(Camera c) {
		// Android returns null here when the camera has no separate video size list.
		List<Camera.Size> sizes = c.getParameters().getSupportedVideoSizes();
		Camera.Size bestSize = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				// From 640x480, 720x480 and 1280x720 it picks 640x480: 1280x720 is too tall, and
				// between equal heights the smaller width wins.
				if (s.height <= 480 && (
						bestSize == null || 
						s.height > bestSize.height || 
						(s.height == bestSize.height && s.width < bestSize.width)
					)) 
				{
					bestSize = s;
				} 
			}
		}
		if (bestSize == null) {
			CamcorderProfile profile = getBestProfile();
			bestSize = c.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
		}
		return bestSize;
	}
}
