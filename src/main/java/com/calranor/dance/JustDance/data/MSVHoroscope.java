package com.calranor.dance.JustDance.data;

import java.util.Locale;

public class MSVHoroscope {
    public enum Type {
        ENERGETIC,
        SMOOTH,
        WILD,
        CUTE,
        NOT_SET
    }
    private Type mType;
    private int mSongCount;
    public MSVHoroscope(Type type) {
        mType = type;
    }
    public Type getType() {
        return mType;
    }
    public int getSongCount() {
        return mSongCount;
    }
    public void setSongCount(int newSongCount) {
        mSongCount = newSongCount;
    }
    public static String getStringFromType(Type type) {
        // For any non-null type this returns its constant name. A null type throws.
        return (type.ordinal() >= 0 && type.ordinal() < MSVHoroscope.Type.values().length) ? MSVHoroscope.Type.values()[type.ordinal()].toString() : "";
    }
    /**
     * Thresholds: 10000 or more is ENERGETIC, 6000 or more is WILD, 3000 or more is SMOOTH, and
     * anything lower is CUTE. "Next" follows score order, so 7000 yields "Wild", or "Smooth"
     * 30% of the time, and 12000 may become "Wild".
     */
    public static String getStringFromScore(int scaledScore) {
        int index = 0;
        if (scaledScore >= 10000)
            index = MSVHoroscope.Type.ENERGETIC.ordinal();
        else if (scaledScore >= 6000)
            index = MSVHoroscope.Type.WILD.ordinal();
        else if (scaledScore >= 3000)
            index = MSVHoroscope.Type.SMOOTH.ordinal();
        else
            index = MSVHoroscope.Type.CUTE.ordinal();

        // 30% chance of moving to the next type, at most CUTE
        if (Math.random() >= 0.7) {
            if (index == MSVHoroscope.Type.ENERGETIC.ordinal())
                index = MSVHoroscope.Type.WILD.ordinal();
            else if (index == MSVHoroscope.Type.WILD.ordinal())
                index = MSVHoroscope.Type.SMOOTH.ordinal();
            else if (index == MSVHoroscope.Type.SMOOTH.ordinal())
                index = MSVHoroscope.Type.CUTE.ordinal();
        }

        String stringVal = getStringFromType(Type.values()[index]);
        // "WILD" becomes "Wild". Locale.ENGLISH keeps the case mapping independent of the device
        // locale.
        return String.format(Locale.ENGLISH, "%c%s", stringVal.charAt(0), stringVal.substring(1).toLowerCase(Locale.ENGLISH));
    }

    public static Type getTypeFromString(String type) {
        for (int i = 0; i < Type.values().length; ++i) {
            if (Type.values()[i].toString().equalsIgnoreCase(type)) {
                return Type.values()[i];
            }
        }
        // equalsIgnoreCase(null) is false, so null and unknown names both give NOT_SET.
        return Type.NOT_SET;
    }
}
