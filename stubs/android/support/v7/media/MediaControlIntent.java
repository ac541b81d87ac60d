// Stand-in for the support library's android.support.v7.media.MediaControlIntent: the media route
// categories named by the project.
package android.support.v7.media;

public final class MediaControlIntent
{
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";

    private MediaControlIntent()
    {
    }
}
