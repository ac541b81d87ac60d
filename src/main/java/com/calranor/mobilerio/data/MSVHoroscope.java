/*
 * Holds a horoscope type plus a song count, and converts between the types, their display strings
 * and an average score.
 */
package com.calranor.mobilerio.data;

import java.util.Locale;

public class MSVHoroscope {
	public enum Type {
		ENERGETIC,
		SMOOTH,
		WILD,
		CUTE,
		NOT_SET
	}
	
	// Number of songs.
	private int mSongCount;
	
	// The type of horoscope.
	private Type mType;
	
	public MSVHoroscope(Type type) {
		mType = type;
	}

	public Type getType() {
		return mType;
	}
	
	public int getSongCount() {
		return mSongCount;
	}
	
	public void setSongCount(int songCount) {
		mSongCount = songCount;
	}

	public static String getStringFromType(Type type) {
		String ret = "";
		// Returns the constant's name, e.g. "WILD", and an empty string otherwise.
		if (type.ordinal() >= 0 && type.ordinal() < Type.values().length) {
			ret = Type.values()[type.ordinal()].toString();
		}
		return ret;
	}
	
	/**
	 * Thresholds run from strongest down: 12000 gives Energetic, 7000 Wild, 4000 Smooth, and below
	 * 3000 Cute. With a 30% chance the result drops one step, so 7000 may come out as Smooth,
	 * while Cute never drops. The name is returned with only its first letter capital.
	 */
	public static String getStringFromScore(int averageScore) {
		// Start from strongest type.
		int horoscope = Type.ENERGETIC.ordinal();

		// Get the horoscope from the average score.
		if (averageScore >= 10000) { // ENERGETIC
		} else if (averageScore >= 6000) { // WILD
			horoscope = Type.WILD.ordinal();
		} else if (averageScore >= 3000) { // SMOOTH
			horoscope = Type.SMOOTH.ordinal();
		} else { // CUTE
			horoscope = Type.CUTE.ordinal();
		}

		// 30% chance of getting the next horoscope.
		if (Math.random() >= 0.7) {
			if (horoscope == Type.ENERGETIC.ordinal()) {
				horoscope = Type.WILD.ordinal();
			} else if (horoscope == Type.WILD.ordinal()) {
				horoscope = Type.SMOOTH.ordinal();
			} else if (horoscope == Type.SMOOTH.ordinal()) {
				horoscope = Type.CUTE.ordinal();
			}
			
		} 
		
		String upperCaseHoroscope = MSVHoroscope.getStringFromType(MSVHoroscope.Type.values()[horoscope]);
		return String.format(Locale.ENGLISH, "%c%s", upperCaseHoroscope.charAt(0), upperCaseHoroscope.substring(1).toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Matches case-insensitively, so "wild" gives WILD, and null or unknown text gives NOT_SET.
	 */
	public static Type getTypeFromString(String type) {
		for (int i = 0; i < Type.values().length; ++i) {
			if (Type.values()[i].toString().equalsIgnoreCase(type)) {
				return Type.values()[i];
			}
		}

		// Else return that type isn't set.
		return Type.NOT_SET;
	}
}
