/*
 * Loads the country flag images bundled under flags256 into a map keyed by lowercased two-letter
 * code; get returns the instance built at class load. Callers get flag entries, a sorted list or
 * decoded bitmaps, or can load a flag into an ImageView asynchronously. That loading goes through
 * a shared image worker that shows the "zz" flag drawable as its placeholder. The "zz" entry stays
 * in the map but is left out of getFlags and subtracted in getFlagCount.
 */
package com.calranor.dance.JustDance.utility;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MSVCountryFlagCollection {
	private static final String TAG = MSVCountryFlagCollection.class.getName();

	private final static String COUNTRY_FLAG_DIR = "flags256";
	private static final MSVCountryFlagCollection INSTANCE = new MSVCountryFlagCollection();
	private MSVImageWorker imageWorker;

	public MSVImageWorker getImageWorker()
	{
		return imageWorker;
	}

	public static MSVCountryFlagCollection get() {
		return INSTANCE;
	}

	private HashMap<String, MSVCountryFlag> flags;

	public MSVCountryFlagCollection() {
		AssetManager assets = MSVApplication.getContext().getAssets();

		try {
			String[] avatarAssets = assets.list(COUNTRY_FLAG_DIR);
			int collectionSize = (avatarAssets.length);
			flags = new HashMap<String, MSVCountryFlag>(collectionSize);
			for (String asset : avatarAssets) {
				// Only names exactly eight characters long are taken, and their first two
				// characters, lowercased, form the key, so "ABcd.png" maps to "ab". A later name
				// with the same key overwrites an earlier one.
				if (asset.length() == 8) {
					MSVCountryFlag avatar = new MSVCountryFlag();
					avatar.country = asset.substring(0, 2).toLowerCase();
					avatar.path = String.format(Locale.ENGLISH, "%s/%s", COUNTRY_FLAG_DIR, asset);
					flags.put(avatar.country, avatar);

				}
			}
		}
        catch (IOException e) {
			Log.e(TAG, "Error: " + e);
		}
		// Created even when listing the assets fails.
		imageWorker = new MSVImageWorker(MSVApplication.getContext());
		imageWorker.setLoadingImage(R.drawable.flag_zz);
	}

	/**
	 * Subtracts the "zz" entry, which getFlags also leaves out.
	 */
	public int getFlagCount() {
		return flags.size() - 1; // take away one for zz
	}

	/**
	 * Returns a new list without the "zz" entry, sorted by country code ignoring case.
	 */
	public List<MSVCountryFlag> getFlags() {
		List<MSVCountryFlag> countryFlags = new ArrayList<MSVCountryFlag>(flags.size());
		countryFlags.addAll(flags.values());
		MSVCountryFlag remove = flags.get("zz");
		countryFlags.remove(remove);
		Collections.sort(countryFlags, new Comparator<MSVCountryFlag>() {
			@Override
			public int compare(MSVCountryFlag flag1, MSVCountryFlag flag2) {
				return flag1.country.compareToIgnoreCase(flag2.country);
			}
		});
		return countryFlags;
	}

	/**
	 * Case-insensitive lookup; an unknown code returns null, and getBitmapFromCountry then returns
	 * null as well.
	 */
	private MSVCountryFlag getCountryFlagFromCountry(String country) {
		String c = country.toLowerCase();
		if (flags.containsKey(c))
			return flags.get(c);
		return null;
	}

	public Bitmap getBitmapFromCountry(String country) {
		Bitmap bitmap = null;
		try {
			MSVCountryFlag av = getCountryFlagFromCountry(country);
			if (av == null)
				return null;
			AssetFileDescriptor fd = MSVApplication.getContext().getAssets().openFd(av.path);
			InputStream is = fd.createInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
        catch (Exception e) {
			Log.e(TAG, "Error: " + e);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * An unknown country ends in the catch block, which only logs, so the view is left as it was.
	 */
	public void asyncAttachFlag(ImageView aImageView, String country) {
		try {
			MSVCountryFlag av = getCountryFlagFromCountry(country);
			imageWorker.loadImage(av.path, aImageView, true);
		}
        catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the lookup used for bitmaps, this accepts null and returns null for it.
	 */
	public MSVCountryFlag getFlag(String country) {
		if (country == null)
			return null;
		return flags.get(country.toLowerCase());
	}

	public static class MSVCountryFlag {
		private String country;
		private String path;

		public String getCountry() {
			return country;
		}

		/**
		 * Compares codes ignoring case, which matches hashCode hashing the lowercased code.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof MSVCountryFlag) {
				String c = ((MSVCountryFlag) o).country;
				return c.equalsIgnoreCase(country);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return country.toLowerCase().hashCode();
		}
	}
}
