// Stand-in for the Google Cast SDK's com.google.android.gms.cast.CastMediaControlIntent: the media
// route category under which cast devices that can run a given receiver app are discovered.
package com.google.android.gms.cast;

public final class CastMediaControlIntent
{
    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent()
    {
    }

    public static String categoryForCast(String applicationId)
    {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId cannot be null");
        return CATEGORY_CAST + "/" + applicationId;
    }
}
