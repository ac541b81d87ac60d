package com.calranor.videoplayer;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer and SurfaceTexture callbacks to native code as integer event codes on one
 * event queue.
 */
class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Opaque native handle, stored once and passed back on every post.
     */
    private long m_eventQueue;

    // Native function for posting an event to the event queue.
    private native void postMediaPlayerEvent(long eventQueue, int event);

    /**
     * These values go to native code unchanged, so renumbering them changes what the native side
     * receives.
     */
    private static final int EVENT_PLAYBACK_COMPLETED = 0;
    private static final int EVENT_ERROR = 1;
    private static final int EVENT_BUFFERING_START = 2;
    private static final int EVENT_BUFFERING_END = 3;
    private static final int EVENT_PREPARED = 4;
    private static final int EVENT_SEEK_COMPLETE = 5;
    private static final int EVENT_FRAME_AVAILABLE = 6;

    // Constructor.
    public MediaPlayerListener(final long eventQueue)
    {
        m_eventQueue = eventQueue;
    }

    public void onCompletion(MediaPlayer mp)
    {
        // Post the completion event to the event queue.
        postMediaPlayerEvent(m_eventQueue, EVENT_PLAYBACK_COMPLETED);
    }

    /**
     * Returning true also stops MediaPlayer from calling onCompletion after the error, so no
     * completion event follows an error.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Post the error event to the event queue.
        postMediaPlayerEvent(m_eventQueue, EVENT_ERROR);

        // Return true to indicate that we processed the error.
        return true;
    }

    /**
     * Only buffering start and end are forwarded; every other info code returns false without
     * posting.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        switch(what)
        {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Post the Buffering Start event to the event queue.
                postMediaPlayerEvent(m_eventQueue, EVENT_BUFFERING_START);
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Post the Buffering End event to the event queue.
                postMediaPlayerEvent(m_eventQueue, EVENT_BUFFERING_END);
                return true;
        }

        // Return false to indicate that we did not process the event.
        return false;
    }

    public void onPrepared(MediaPlayer mp)
    {
        // Post the prepared event to the event queue.
        postMediaPlayerEvent(m_eventQueue, EVENT_PREPARED);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Post the seek complete event to the event queue.
        postMediaPlayerEvent(m_eventQueue, EVENT_SEEK_COMPLETE);
    }

    public void onFrameAvailable(SurfaceTexture st)
    {
        // Post the frame available event to the event queue.
        postMediaPlayerEvent(m_eventQueue, EVENT_FRAME_AVAILABLE);
    }
}
